/*
 * Cache manager that stores nothing: get always returns null and every write, removal and
 * transaction call does nothing. Because put, both remove methods and the transaction methods are
 * overridden here, the thread-local transaction list of AbstractCacheManager is never created for
 * it.
 */
package com.jaltevia.norm.cache;

import com.jaltevia.norm.NEntity;

/**
 * An empty CacheManager that caches nothing.
 *
 */
public class NoCacheManager extends AbstractCacheManager {

	@Override
	public String[] getCacheNames() {
		return new String[]{};
	}
	
	@Override
	protected void doPut(NEntity e) {
	}

	@Override
	protected boolean doRemove(String tableName, String idCode) {
		return false;
	}

	@Override
	public NEntity get(String tableName, String idCode) {
		return null;
	}

	@Override
	public void removeAll(String belongToTable) {
	}
	
	@Override
	public void clearAll() {
	}

	@Override
	public CacheStatistics getCacheStatistics(String namespace) {
		return null;
	}

	@Override
	public void init(String cacheManagerParam) {
	}
	

	@Override
	public void put(NEntity e) {
	}

	@Override
	public void remove(NEntity e) {
	}

	/**
	 * Returns true without removing anything, while doRemove returns false.
	 */
	@Override
	public boolean remove(String tableName, String idCode) {
		return true;
	}

	@Override
	public void doRemove(NEntity e) {
	}

	@Override
	public void beginTransaction() {
	}

	@Override
	public void commit() {
	}

	@Override
	public void rollback() {
	}
}
