/*
 * Holds one table row as a column-to-value map tied to its table definition, whose key columns
 * give identity, cache keys and reload parameters. On a lazy entity, reading a column that is
 * neither a key nor present calls load, which fills still-null columns from the cache manager or
 * the database. Reference columns store the referenced row's key and are resolved on demand.
 */
package com.jaltevia.norm;

import com.jaltevia.norm.utils.CacheUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class NEntity extends HashMap<String, Object> implements Serializable {
	private static final long serialVersionUID = 8431270087655209819L;
	
	/**
	 * Transient: writeObject stores only its table name, and readObject looks the definition up
	 * again in the server's entity defines.
	 */
	private transient NEntityDefine define;
	private boolean persistent;
	private boolean lazy;

	public NEntityDefine getDefine() {
		return define;
	}

	public void setDefine(NEntityDefine define) {
		this.define = define;
	}

	public boolean isLazy() {
		return lazy;
	}

	public void setLazy(boolean lazy) {
		this.lazy = lazy;
	}

	public boolean isPersistent() {
		return this.persistent;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	/**
	 * Resolves a reference column: the stored value is the referenced row's key, loaded with
	 * Norm.get on the referenced table; throws if the column is not listed in the definition's
	 * references.
	 */
	public NEntity getEntity(Object propertyKey) {
		NEntityDefine fk = define.references.get(propertyKey);
		if (fk == null) {
			throw new RuntimeException(propertyKey + " is not an Entity , please check " + define.tableName + "'s FK define");
		}
		Object referencedKey = get(propertyKey);

		return Norm.get(fk.tableName, referencedKey);
	}

	/**
	 * Stores the given entity's id, not the entity, under the reference column; null clears it.
	 */
	public NEntity setEntity(String propertyKey, NEntity e) {
		NEntityDefine fk = define.references.get(propertyKey);
		if (fk == null) {
			throw new RuntimeException(propertyKey + " is not an Entity , please check " + define.tableName + "'s FK define");
		}
		if (e == null) {
			super.put(propertyKey, null);
		} else {
			super.put(propertyKey, e.getId());
		}
		return this;

	}

	public NEntity refresh() {
		doRefresh();
		CacheUtil.getCacheManager().put(this);
		return this;
	}

	/**
	 * Reloads by all key columns and overwrites current values; if no row is found the entity is
	 * marked not persistent and null is returned.
	 */
	protected NEntity doRefresh() {
		// 如果自己就是lazy实体，就不用refresh了
		if (this.isLazy())
			return this;

		// 否则按主键重新load，并覆盖既有数据
		Map<String, Object> idValues = new HashMap<String, Object>();
		for (String pk : define.ids) {
			idValues.put(pk, this.get(pk));
		}
		NEntity nakedEntity = Norm.getEagerList(this.getDefine().tableName, idValues).run().unique();
		if (nakedEntity != null) {
			putAll(nakedEntity);
		} else {
			setPersistent(false);
		}
		return nakedEntity;
	}

	public Object get(Object propertyKey) {
		NEntityDefine nd = getDefine();
		// Key columns and columns already present never trigger a load, so reading the id of a
		// lazy entity does not touch the cache or the database.
		if (!(define.id.equals(propertyKey) || nd.ids.contains(propertyKey) || super.containsKey(propertyKey)) && lazy) {
			load();
		}
		return super.get(propertyKey);
	}

	public Object directGet(Object propertyKey) {
		return super.get(propertyKey);
	}

	@Override
	public Object put(String key, Object value) {
		// doRefresh returns early for a lazy entity, so here refresh only stores this entity in
		// the cache manager before the write.
		if (this.isPersistent() && this.isLazy()) {
			this.refresh();
		}
		return super.put(key, value);
	}

	public NEntity set(String key, Object value) {
		this.put(key, value);
		return this;
	}

	public NEntity setId(Object id) {
		return set(define.id, id);
	}

	public Serializable getId() {
		return (Serializable) get(define.id);
	}

	public String getIds() {
		String result = new String();
		for (String id : this.define.ids)
			result += id + "=" + this.get(id) + " ";
		return result;
	}

	public String toString() {
		return "(" + define.tableName + ")" + getId();
	}

	public Object p(Object key) {
		return get(key);
	}

	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if ((o == null) || getClass() != o.getClass()) {
			return false;
		}
		// With every key set, equality compares key values only; if one of this entity's keys is
		// null, whole-map equality is used instead.
		for (String key : define.ids) {
			if (get(key) == null) {
				return super.equals(o);
			}
			if (!get(key).equals(((NEntity) o).get(key))) {
				return false;
			}
		}
		return true;
	}

	public int hashCode() {
		return idCode().hashCode();
	}

	/**
	 * Joins key values in the sorted order of ids, each prefixed by $$: keys a=1, b=2 give $$1$$2;
	 * throws when any key is null, so hashCode does too.
	 */
	public String idCode() {
		StringBuffer sb = new StringBuffer();
		for (String key : define.ids) {
			if (get(key) == null) {
				throw new RuntimeException(key + " not complete, cannot calculate idCode.");
			}
			sb.append("$$");
			sb.append(get(key));
		}
		return sb.toString();
	}

	public HashMap<String, Object> nakedMap() {
		if (lazy) {
			load();
		}
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.putAll(this);
		return result;
	}

	public void load() {
		NEntityDefine nd = this.getDefine();
		Map<String, Object> paramMap = new HashMap<String, Object>();
		for (String id : nd.ids) {
			// super.get avoids going through get, which would call load again on a lazy entity.
			paramMap.put(id, super.get(id));
		}
		String cacheKey = idCode();

		NEntity cached = NormServer.get().cacheManager.get(nd.tableName, cacheKey);
		if (cached == null || cached.isLazy()) {
			NEntity inDatabase = Norm.getEager(nd.tableName, paramMap);
			// Cleared before the puts below, so put does not see a persistent lazy entity and
			// refresh.
			this.lazy = false;
			for (String key : inDatabase.keySet()) {
				if (super.get(key) == null) {
					this.put(key, inDatabase.get(key));
				}
			}
			CacheUtil.getCacheManager().put(this);
		} else {
			this.lazy = false;
			for (String key : cached.keySet()) {
				if (super.get(key) == null) {
					put(key, cached.get(key));
				}
			}
		}

	}

	private void writeObject(ObjectOutputStream outputStream) throws IOException {
		outputStream.defaultWriteObject();
		outputStream.writeObject(define.tableName);
	}

	private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
		inputStream.defaultReadObject();
		String tableName = (String) inputStream.readObject();
		define = NormServer.get().getEntityDefines().get(tableName);
	}
}
