package com.jaltevia.norm.cache;

import com.jaltevia.norm.NEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The class simply implements transaction mechanism for cache management. The subclasses implement doPut and doRemove for subclass' own implementation.
 *
 */
public abstract class AbstractCacheManager implements CacheManager {
	public enum Op {
		put, remove
	}

	// Below are transaction support
	protected class CacheOperation {
		public Op op;
		public String idCode;
		public String tableName;
		public NEntity e;
	}

	// we uses ThreadLocal to hold the current transaction for current thread.
	// each cacheOperationElement is a cache operation triggered in current transaction
	protected static ThreadLocal<List<CacheOperation>> transactionTL = new ThreadLocal<List<CacheOperation>>();
	// simply record the current entry number in this transaction
	protected static ThreadLocal<Integer> transactionCount = new ThreadLocal<Integer>();

	// put a object to cache.
	public void put(NEntity e) {
		// A lazy entity is turned into a remove, even inside a transaction, so doPut never
		// receives one.
		if (e.isLazy()) {
			// if a NEntity is lazy, simply remove it from cache, so it is reloaded from database
			remove(e);
			return;
		}
		// Inside a transaction the put is only queued and reaches the real cache at the outermost
		// commit.
		if (inTransaction()) {
			CacheOperation co = new CacheOperation();
			co.op = Op.put;
			co.idCode = e.idCode();
			// we also keep the NEntity. In commit method, we use this NEntity to put to real cache
			co.e = e;
			co.tableName = e.getDefine().tableName;
			transactionTL.get().add(co);
		} else {
			doPut(e);
		}
	}

	// implement this method to put a NEntity to real cache
	abstract protected void doPut(NEntity e);

	// remove a object from cache based on idCode
	public void remove(NEntity e) {
		if (inTransaction()) {
			CacheOperation co = new CacheOperation();
			co.op = Op.remove;
			co.idCode = e.idCode();
			co.tableName = e.getDefine().tableName;
			
			transactionTL.get().add(co);
		} else {
			doRemove(e);
		}
	}

	/**
	 * Inside a transaction this returns true because the removal is only queued, so doRemove's
	 * result is not known yet.
	 */
	public boolean remove(String tableName, String idCode) {
		if (inTransaction()) {
			CacheOperation co = new CacheOperation();
			co.op = Op.remove;
			co.idCode = idCode;
			co.tableName = tableName;
			transactionTL.get().add(co);
			return true;
		} else {
			return doRemove(tableName, idCode);
		}
	}

	// implement this method to delete NEntity from real cache
	abstract protected boolean doRemove(String tableName,String idCode);
	public void doRemove(NEntity e) {
		doRemove(e.getDefine().tableName, e.idCode());
	}

	/**
	 * A non-null count marks an open transaction; the operation list is set and cleared together
	 * with it.
	 */
	public boolean inTransaction() {
		return transactionCount.get() != null;
	}

	/**
	 * Nested begins only increment the count, so three begins need three commits or rollbacks
	 * before the queue is replayed or dropped.
	 */
	public void beginTransaction() {
		if (!inTransaction()) {
			transactionTL.set(new ArrayList<CacheOperation>());
			transactionCount.set(1);
		} else {
			Integer oldValue = transactionCount.get();
			if (oldValue == null) {
				throw new RuntimeException(
						"Cache system error. current transactionCount should not be 0");
			}
			transactionCount.set(oldValue + 1);
		}
	}

	/**
	 * Commit our current NEntity cache transactions.
	 */
	public void commit() {
		if (inTransaction()) {
			Integer oldValue = transactionCount.get();
			// Inner commits only decrement the count; queued operations run only when the count
			// drops from 1.
			if (oldValue > 1) {
				transactionCount.set(oldValue - 1);
			} else {
				// Operations replay in queue order, so a put followed by a remove of the same
				// idCode leaves the entry removed.
				for (CacheOperation co : transactionTL.get()) {
					if (co.op == Op.put) {
						doPut(co.e);
					} else if (co.op == Op.remove) {
						if (co.e == null) {
							doRemove(co.tableName,co.idCode);
						} else {
							// we already have the NEntity for this operation.
							doRemove(co.e);
						}
					}
				}
				// Both thread-locals are reset, so later calls on this thread go straight to doPut
				// and doRemove.
				transactionCount.set(null);
				transactionTL.get().clear();
				transactionTL.set(null);
			}
		}
	}

	public void rollback() {
		if (inTransaction()) {
			Integer oldValue = transactionCount.get();
			// An inner rollback only decrements the count and keeps the queue; the whole queue is
			// dropped only at the outermost level.
			if (oldValue > 1) {
				transactionCount.set(oldValue - 1);
			} else {
				transactionTL.get().clear();
				transactionTL.set(null);
				transactionCount.set(null);
			}
		}
	}
}
