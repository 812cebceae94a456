package com.jaltevia.norm.cache;

import com.jaltevia.norm.NEntity;

/**
 * The interface of NEntity cache manager
 */
public interface CacheManager {
	/**
	 * Initialize a cache manager instance.
	 */
	void init(String cacheManagerParam);
	/**
	 * Names of the caches currently held; NoCacheManager returns an empty array.
	 */
	String[] getCacheNames();
	/**
	 * Get a NEntity object from cache.
	 */
	NEntity get(String tableName, String idCode);
	/**
	 * Put a NEntity into cache.
	 */
	void put(NEntity e);
	/**
	 * Remove one NEntity object from cache.
	 */
	void remove(NEntity e);
	/**
	 * Remove one NEntity from cache by tableName and idCode
	 */
	public boolean remove(String tableName, String idCode);
	
	/**
	 * Remove all NEntity objects that belongs to a NEntityDefine from cache.
	 */
	void removeAll(String belongToTable);
	/**
	 * Begin a cache transaction. 
	 */
	void beginTransaction();
	/**
	 * Commit a cache transaction.
	 */
	void commit();
	/**
	 * Rollback a cache transaction.
	 */
	void rollback();
	/**
	 * Removes all NEntity objects in cache.
	 */
	void clearAll();
	/**
	 * Statistics for one table's cache; NoCacheManager returns null instead of an object.
	 */
	CacheStatistics getCacheStatistics(String tableName);
}
