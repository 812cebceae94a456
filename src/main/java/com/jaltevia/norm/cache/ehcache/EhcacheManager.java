/*
 * Keeps each table's entities in an Ehcache cache named after the table and keyed by idCode, all
 * held by the shared manager from CacheManager.create(). Writes and removals pass through
 * AbstractCacheManager, which calls doPut and doRemove either at once or at commit.
 * getOrCreateCache adds a table's cache on first use, so every lookup, removal or statistics call
 * also creates that cache.
 */
package com.jaltevia.norm.cache.ehcache;

import com.jaltevia.norm.NEntity;
import com.jaltevia.norm.cache.AbstractCacheManager;
import com.jaltevia.norm.cache.CacheStatistics;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

/**
 * Implemented by Ehcache
 *
 */
public class EhcacheManager extends AbstractCacheManager {
	private CacheManager manager=CacheManager.create();
	@Override
	public String[] getCacheNames() {
		return manager.getCacheNames();
	}
	
	
	@Override
	public NEntity get(String tableName, String idCode) {
		Cache cache = getOrCreateCache(tableName);
		Element element=cache.get(idCode);
		// A hit returns a new NEntity holding the cached define, flags and entries, not the cached
		// instance itself.
		if (element!=null){
			NEntity cached=(NEntity) element.getObjectValue();
			NEntity clone=new NEntity();
			clone.setDefine(cached.getDefine());
			clone.setPersistent(cached.isPersistent());
			clone.setLazy(cached.isLazy());
			
			for (String key:cached.keySet()){
				clone.put(key, cached.get(key));
			}
			return clone;
		}
		return null;
	}

	@Override
	public void init(String cacheManagerParam) {
		
	}

	@Override
	protected void doPut(NEntity e) {
		if (e==null){
			return;
		}
		// Entities not yet saved are removed rather than cached, so any copy already stored under
		// the same idCode is dropped.
		if (!e.isPersistent()){
			// if it's not persistent, simply delete it from cache
			doRemove(e);
		}else{
			Cache cache=getOrCreateCache(e.getDefine().tableName);
			cache.put(new Element(e.idCode(), e));
		}
	}

	protected Cache getOrCreateCache(String tableName){
		Cache cache=manager.getCache(tableName);
		if (cache==null){
			manager.addCache(tableName);
			cache=manager.getCache(tableName);
		}
		return cache;
	}
	
	@Override
	public boolean doRemove(String tableName,String idCode) {
		Cache cache=getOrCreateCache(tableName);
		return cache.remove(idCode);
	}

	@Override
	public void doRemove(NEntity e) {
		doRemove(e.getDefine().tableName, e.idCode());
	}

	@Override
	public void removeAll(String tableName) {
		Cache cache=getOrCreateCache(tableName);
		cache.removeAll();
	}

	@Override
	public void clearAll() {
		manager.clearAll();				
	}

	@Override
	public CacheStatistics getCacheStatistics(String tableName) {
		return new EhcacheStatistics(getOrCreateCache(tableName).getStatistics());
	}

}
