package com.jaltevia.norm.utils;

import java.util.HashMap;

/**
 * a map support chain of put data
 * 
 * 
 */
public class QuickMap extends HashMap {

	/**
	 * {@inheritDoc} the only difference with HashMap is return the QuickMap in
	 * stead of the previous value, so that you can chain calls: <br>
	 * <code>
	 * 	QuickMap data = new QuickMap();
	 *  data.put(1,1).put(2,2).put(3,3).put(4, 4);
	 * </code>
	 * 
	 * @see java.util.HashMap#put(java.lang.Object, java.lang.Object)
	 */
	@Override
	public QuickMap put(Object key, Object value) {
		// The previous value is discarded; call get first if it is needed.
		super.put(key, value);
		// Returning the map itself is what allows chained put calls.
		return this;
	}

}
