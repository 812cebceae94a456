// Stand-in for org.reflections (no served version has this API): only the members this project calls.
package org.reflections;

import java.net.URL;
import java.util.Collection;

/**
 * What a Reflections scan reads: the classpath roots to scan.
 */
public interface Configuration {
	/**
	 * Collection here; Reflections declares Set<URL> getUrls().
	 */
	Collection<URL> getUrls();
}
