package com.jaltevia.norm.cache;

/**
 * Read-only counters for a single named cache.
 */
public interface CacheStatistics {
	long getCacheHits();

	long getCacheMisses();

	long getObjectCount();

	/**
	 * Get the cache name this statistics object associate with.
	 */
	public String getAssociatedCacheName();
}
