package com.jaltevia.norm.utils;

import com.jaltevia.norm.NormServer;
import com.jaltevia.norm.cache.CacheManager;

/**
 * utility class for cache operations
 * 
 * 
 */
public class CacheUtil {

	/**
	 * get cacheManager from NormServer
	 * 
	 * @return
	 */
	public static CacheManager getCacheManager() {
		// Reads the field on every call; this class never holds its own reference to the manager.
		return NormServer.get().cacheManager;
	}
}
