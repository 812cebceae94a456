/*
 * Passes each CacheStatistics getter straight to one Ehcache StatisticsGateway, so every call
 * reads the live counters.
 */
package com.jaltevia.norm.cache.ehcache;

import com.jaltevia.norm.cache.CacheStatistics;

import net.sf.ehcache.statistics.StatisticsGateway;

/**
 * The counters of one Ehcache cache.
 */
public class EhcacheStatistics implements CacheStatistics {
	private StatisticsGateway statistics;

	public EhcacheStatistics(StatisticsGateway statistics) {
		this.statistics = statistics;
	}

	/**
	 * Hits accumulate, so callers compare two readings, as CacheTest does around three cached
	 * gets.
	 */
	public long getCacheHits() {
		return statistics.cacheHitCount();
	}

	public long getCacheMisses() {
		return statistics.cacheMissCount();
	}

	public long getObjectCount() {
		return statistics.getSize();
	}

	public String getAssociatedCacheName() {
		return statistics.getAssociatedCacheName();
	}
}
