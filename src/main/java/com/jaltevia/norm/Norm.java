/*
 * Static persistence API that maps table rows to map-like NEntity objects and to annotated
 * AbstractEntity objects through TableAnnotationsHelper. Lookups by key check the cache first and
 * fall back to a query. Queries are built as SQL strings with named parameters inside EntityQuery
 * and executed by NSqlQuery with a row builder. Writes (save, delete) run inside inTransaction,
 * which begins, commits and rolls back the database transaction and the cache transaction
 * together. Update and insert SQL is assembled from the table definition (NEntityDefine) and the
 * keys present in the entity map.
 */
package com.jaltevia.norm;

import com.jaltevia.norm.builder.NEntityResultRowBuilder;
import com.jaltevia.norm.builder.RealEntityRowBuilder;
import com.jaltevia.norm.objectMapping.AbstractEntity;
import com.jaltevia.norm.objectMapping.TableAnnotationsHelper;
import com.jaltevia.norm.utils.CacheUtil;
import com.jaltevia.norm.utils.ConnectionUtils;
import com.jaltevia.norm.utils.Logger;
import com.jaltevia.norm.utils.QuickMap;
import com.jaltevia.norm.utils.StringUtils;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All members are static; table metadata is looked up through NormServer.get().getEntityDefines()
 * on every call, keyed by the logical table name, while the SQL uses rawTableName.
 */
public class Norm {
	/**
	 * The loggers are named after the empty marker classes NormSelect and NormUpdate, so update
	 * SQL can be routed to its own log category.
	 */
	private static final Logger selectLog = Logger.getLogger(NormSelect.class);
	private static final Logger updateLog = Logger.getLogger(NormUpdate.class);

	/**
	 * The new entity is bound to the table definition and marked non-persistent, so a later save
	 * goes straight to doInsert instead of trying an update first.
	 */
	public static NEntity create(String tableName) {
		NEntity result=new NEntity();
		NormServer server=NormServer.get();
		NEntityDefine nd=server.getEntityDefines().get(tableName);
		result.setDefine(nd);
		result.setPersistent(false);
		return result;
	}
	
	public static AbstractEntity createObj(String tableName) {
		return TableAnnotationsHelper.toObject(create(tableName));
	}

	/**
	 * The table name comes from the class annotations, and the result is cast without a check to
	 * the requested type.
	 */
	public static <E extends AbstractEntity> E createObj(Class<E> clazz) {
		return (E) TableAnnotationsHelper.toObject(create(TableAnnotationsHelper.getTableName(clazz))) ;
	}
	
	/**
	 * For single PK only.
	 * @param tableName
	 * @param id
	 * @return the entity, or null if not found.
	 */
	public static NEntity get(String tableName, Object id) {
		NormServer server = NormServer.get();
		NEntityDefine nd = server.getEntityDefines().get(tableName);
		// Composite keys are rejected before the cache is consulted, because the cache key below
		// is built from a single value.
		if (nd.ids.size() > 1)
			throw new RuntimeException(
					nd.tableName
							+ " have multiple PK, is not allowed to use Norm.get() CRUD access, please use getList()");

		// For id 42 the lookup key is "$$42".
		NEntity cached = CacheUtil.getCacheManager().get(tableName,
				"$$" + id);// NEntity.idCode() of a one-column key
		if (cached != null)
			return cached;

		// getList selects only the key columns, and its row builder is created with true, so the
		// returned entity may be lazy.
		NEntity nakedEntity = getList(tableName,new QuickMap().put(nd.id, id))
				.run().first();
		// Only fully loaded entities are cached, so a later get never returns a lazy shell from
		// the cache.
		if (nakedEntity != null && !nakedEntity.isLazy())
			CacheUtil.getCacheManager().put(nakedEntity);
		return nakedEntity;

	}
	public static AbstractEntity getObj(String tableName, Object id) {
		NEntity ne= get(tableName, id);
		if(ne==null) return null;
		return TableAnnotationsHelper.toObject(ne);
	}

	public static <E extends AbstractEntity> E getObj(Class<E> clazz, Object id) {
		NEntity ne= get(TableAnnotationsHelper.getTableName(clazz), id);
		if(ne==null) return null;
		return (E) TableAnnotationsHelper.toObject(ne);
	}

	public static NEntity get(String tableName, Map<String, Object> idValues) {
		NormServer server = NormServer.get();
		NEntityDefine nd = server.getEntityDefines().get(tableName);
		// A throwaway entity holding just the key values exists only so idCode() can compute the
		// same cache key a stored entity would produce.
		NEntity sample = new NEntity();
		sample.setDefine(nd);
		sample.putAll(idValues);
		try {
			// Any exception thrown while computing idCode or reading the cache falls through to
			// the database query below.
			NEntity cached = CacheUtil.getCacheManager().get(
					nd.tableName, sample.idCode());
			if (cached != null)
				return cached;
		} catch (Exception e) {

		}
		NEntity nakedEntity = getList(tableName, idValues).run()
				.first();
		// Unlike the single-id get, this caches the result without checking isLazy().
		if (nakedEntity != null)
			CacheUtil.getCacheManager().put(nakedEntity);
		return nakedEntity;

	}
	public static AbstractEntity getObj(String tableName, Map<String, Object> idValues) {
		NEntity ne= get(tableName, idValues);
		if(ne==null) return null;
		return TableAnnotationsHelper.toObject(ne);
	}
	
	public static <E extends AbstractEntity> E getObj(Class<E> clazz, Map idValues) {
		NEntity ne= get(TableAnnotationsHelper.getTableName(clazz), idValues);
		if(ne==null) return null;
		return (E) TableAnnotationsHelper.toObject(ne);
	}
	
	/**
	 * Reads through getEagerList (select * with a row builder created with false) and neither
	 * reads nor writes the cache.
	 */
	public static NEntity getEager(String tableName, Object id) {
		NormServer server = NormServer.get();
		NEntityDefine nd = server.getEntityDefines().get(tableName);
		if (nd.ids.size() > 1)
			throw new RuntimeException(
					nd.tableName
							+ " have multiple PK, is not allowed to use Norm.get() CRUD access, please use getList()");

		return getEagerList(tableName,new QuickMap().put(nd.id, id))
				.run().first();

	}

	/**
	 * Only used for one row query.
	 *
	 * @param tableName
	 * @param paramMap
	 * @return
	 */
	public static NEntity getEager(String tableName, Map<String, Object> paramMap) {
		// Returns unique() of the result, where the other lookups take first().
		return getEagerList(tableName, paramMap).run().unique();
	}



	public static void delete(NEntity e) {
		final NEntity ne=e;
		// The work runs in a transaction so the cache eviction below is committed or rolled back
		// together with the database delete.
		inTransaction(new NormTransactionCallback() {
			public void doInTransaction() throws Exception {
				NormServer server = NormServer.get();
				Connection conn = server.getConnection();
				NEntityDefine nd=ne.getDefine();
				String SQL="delete from "+nd.rawTableName+" where ";
				String idWhere="";
				// Every key column in nd.ids order goes into the WHERE clause; for ids [a,b] the
				// statement is "delete from T where a=? and b=?", and the values are bound in that
				// same order.
				for(String id:nd.ids){
					if(idWhere.length()>0) idWhere+=" and ";
					idWhere+=id+"=?";
				}
				SQL+=idWhere;
				PreparedStatement ps =null;	
				try{
					updateLog.debug(SQL);		
					ps=conn.prepareStatement(SQL);
					int i=1;
					for(String id: nd.ids){
						ps.setObject(i++, ne.get(id));
					}
					
					ps.executeUpdate();
	
					// This runs whenever executeUpdate returns, even when no row matched, so the
					// entity is always marked transient and evicted from the cache after a delete
					// that does not throw.
					ne.setPersistent(false);
					CacheUtil.getCacheManager().remove(ne);
				}catch(SQLException ex){
					// Wrapping the exception lets it escape doInTransaction, which makes
					// inTransaction roll back both the database and the cache.
					throw new RuntimeException(ex);
				}finally{
					ConnectionUtils.close(ps);
				}
			}
			
		});		
	}
	public static void delete(AbstractEntity o) {
		delete(TableAnnotationsHelper.toNEntity(o));
	}
	
	/**
	 * 
	 * @param e
	 * @param lockEnabled allow optimistic lock check
	 * @return if successfully update, return true. If no this record in DB, return false.
	 */
	protected static boolean doUpdate(NEntity e, boolean lockEnabled) {
		NormServer server = NormServer.get();
		Connection conn = server.getConnection();
		NEntityDefine nd = e.getDefine();
		StringBuffer SQL = new StringBuffer("update " + nd.rawTableName
				+ " set ");
		Iterator<String> colIt = nd.fields.keySet().iterator();
		Long previousVersion = 0L;
		String lockColName = "lock_version";
		// Locking is switched off without any error when the entity map has no lock_version key.
		if (lockEnabled && !e.containsKey(lockColName))
			lockEnabled = false;

		if (lockEnabled)
			previousVersion = (Long) e.get(lockColName);
		List paramValues = new ArrayList();
		StringBuffer paramSQL = new StringBuffer();

		StringBuffer logBuf = new StringBuffer(SQL);
		// The new version number is the current time in milliseconds, not the previous version
		// plus one.
		long currentVersion = System.currentTimeMillis();
		while (colIt.hasNext()) {
			String colName = colIt.next();

			// Key columns and columns absent from the entity map are skipped; a key that is
			// present but mapped to null is still written as NULL.
			if (nd.fields.get(colName).primaryKey || !e.containsKey(colName))
				continue;
			if (paramSQL.length() > 0)
				paramSQL.append(",");
			paramSQL.append(colName + "=?");
			if (updateLog.isDebugEnabled()) {
				Object value = e.get(colName);
				if (value == null)
					logBuf.append(colName + "=null");
				else if (value instanceof Date)
					logBuf.append(colName + "="
							+ StringUtils.formatDate((Date) value, true,
									"yyyy-MM-dd"));
				else
					logBuf.append(colName + "=" + value);
				logBuf.append(",");
			}

			// The lock column's placeholder is already appended, but it receives the new version
			// rather than the value held in the entity.
			if (lockEnabled && lockColName.equals(colName)) {
				paramValues.add(currentVersion);
				continue;
			}

			paramValues.add(e.get(colName));
		}
		String whereClause = null;
		// Parameters are collected in placeholder order: SET values first, then key values, then
		// the previous lock version.
		for (String id : nd.ids) {
			paramValues.add(e.get(id));
			if (whereClause == null)
				whereClause = " where ";
			else
				whereClause += " and ";
			whereClause += id + "=? ";
		}		
		SQL.append(paramSQL);
		SQL.append(whereClause);
		// Example with columns name and lock_version and key id: "update T set
		// name=?,lock_version=? where id=? and lock_version=?" bound with [name, now, id,
		// previous].
		if (lockEnabled) {
			paramValues.add(previousVersion);
			SQL.append(" and " + lockColName + "=?");
		}
		// The log line shows only the single nd.id key, even for composite keys.
		if (updateLog.isDebugEnabled())
			logBuf.append(" where " + nd.id + "=" + e.get(nd.id));

		PreparedStatement ps = null;

		try {

			if(conn.isClosed()){
				conn=server.getConnection();
			}
			ps = conn.prepareStatement(SQL.toString());
			updateLog.debug(logBuf.toString());
			for (int i = 0; i < paramValues.size(); i++) {
				ps.setObject(i + 1, paramValues.get(i));
			}
			int updated = ps.executeUpdate();
			// With locking on, anything other than exactly one updated row raises
			// StaleObjectException; without locking, zero rows just returns false, and save then
			// falls back to an insert.
			if (lockEnabled) {
				if (updated == 1) {
					e.set(lockColName, currentVersion);
				} else
					throw new StaleObjectException(
							"You may attempt to update a stale object,info is:lockEnable["
									+ lockEnabled + "],update[" + updated + "]"
									);
			}
			return (updated == 1);
		} catch (SQLException sqlEx) {
			throw new RuntimeException(sqlEx);
		} finally {
			ConnectionUtils.close(ps);
		}
	}
	
	protected static Serializable doInsert(NEntity e){
		NormServer server=NormServer.get();
		Connection conn=server.getConnection();
		NEntityDefine nd=e.getDefine();
		// An id is generated only for auto-increment tables whose entity has no id yet, which
		// requires a single key column.
		boolean generateId=nd.isPKAutoIncrement()&&e.getId()==null;
		if(generateId&&nd.ids.size()>1) throw new RuntimeException("auto_increase table only allow 1 PK."+nd.tableName);
		StringBuffer SQL=new StringBuffer("insert "+nd.rawTableName+" ( ");
		// Only keys that are defined fields of the table are inserted. The column list and the
		// placeholders both come from iterating this same set, so their order matches even though
		// HashSet order is unspecified.
		Set<String> fieldsToBeInsert=new HashSet<String>();
		Iterator iterator=e.keySet().iterator();
		while(iterator.hasNext()){
			String key=(String)iterator.next();
			if(nd.fields.containsKey(key)) fieldsToBeInsert.add(key);
		}
		if(generateId){
			// Removing the key column lets the database assign the value.
			fieldsToBeInsert.removeAll(nd.ids);
		}
		Serializable primaryKey=null;
		SQL.append(StringUtils.join(fieldsToBeInsert, ","));		
		SQL.append(" ) values (");
		for(int i=0;i<fieldsToBeInsert.size();i++){
			if(i>0) SQL.append(",");
			SQL.append("?"); 
		}
		SQL.append(")");
		PreparedStatement ps=null;		
		updateLog.debug(SQL.toString());
		try{
			if(conn.isClosed()){
				conn=server.getConnection();
			}
			ps=conn.prepareStatement(SQL.toString());
			int i=1;
			StringBuffer sb=new StringBuffer();
			for(String field:fieldsToBeInsert){				
				ps.setObject(i++, e.get(field));
				if(updateLog.isDebugEnabled()){
					Object value=e.get(field);
					// i has already been incremented for this field, so i>2 means it is not the
					// first field and needs a separator.
					if(i>2) sb.append(",");
					sb.append(field+"=");
					if(value==null) sb.append("null");
					else if(value instanceof Date)
					sb.append(StringUtils.formatDate((Date)value, true, "yyyy-MM-dd"));
					else
					sb.append(value);
				}
			}
			updateLog.debug(sb.toString());
			ps.executeUpdate();
			if(generateId){			
				PreparedStatement ps1=null;
				ResultSet rs=null;
				try{
					// LAST_INSERT_ID is a MySQL function scoped to the connection, so it must run
					// on the same conn that did the insert.
					ps1=conn.prepareStatement("SELECT LAST_INSERT_ID()");
					rs=ps1.executeQuery();
					if(rs.next()){
						primaryKey=(Serializable)rs.getObject(1);
						e.put(nd.id, primaryKey);
					}
				}catch(SQLException sqlEx){
					// If this lookup fails, primaryKey stays null and the entity gets no id, but
					// the insert itself stands.
					sqlEx.printStackTrace();
				}finally{
					ConnectionUtils.close(rs);
					ConnectionUtils.close(ps1);
				}
				
			}else{
				primaryKey=e.getId();
			}
			
			// Reloads the row so that column defaults filled in by the database appear in the
			// entity.
			if(nd.hasDefaultValueField) e.doRefresh();
			e.setLazy(false);
			e.setPersistent(true);						
		}catch(SQLException sqlEx){
			throw new RuntimeException(sqlEx);
		}finally{
			ConnectionUtils.close(ps);
		}
		
		return primaryKey;
	}
	
	/**
	 * A persistent entity is updated first; if no row matched, it is inserted instead. The cache
	 * put runs in the same transaction, so it is rolled back with the database on failure.
	 */
	public static Serializable save(final NEntity ne,final boolean lockEnabled){
		Object result=inTransaction(new NormTransactionCallbackEx(){
		public Object doInTransaction() throws Exception{
			Object primaryKey=null;
			if(ne.isPersistent()){
				boolean success=doUpdate(ne, lockEnabled);
				if(!success){
					doInsert(ne);
				}
				// The id is read back from the entity after either branch, so a key generated by
				// the fallback insert is returned as well.
				primaryKey = ne.getId();
			}else{
				primaryKey=doInsert(ne);
			}
			CacheUtil.getCacheManager().put(ne);
			return primaryKey;
		}});
		
		return (Serializable)result;
	}	
	public static Serializable save(AbstractEntity o,boolean lockEnabled){
		NEntity ne=TableAnnotationsHelper.toNEntity(o);
		Serializable id=save(ne,lockEnabled);
		// Copies the saved state, such as a generated id or a new lock_version, back into the
		// caller's object.
		TableAnnotationsHelper.toObject(ne, o);
		o.setLazy(false);
		o.setPersistent(true);
		return id;
	}	
	public static Serializable save(final NEntity e){
		return save(e,false);
	}

	public static Serializable save(final AbstractEntity o){
		return save(o,false);
	}

	
	/**
	 * Builds the query immediately. Each map key becomes the named condition "key=:key" in both
	 * the select and the count SQL, and the trailing "and" is then chomped.
	 */
	static EntityQuery getEagerList(String tableName,Map<String,Object> paramMap){		
		NEntityDefine nd = NormServer.get().getEntityDefines().get(tableName);
		String querySql="select * from "+nd.rawTableName+" where ";
		String countSql="select count(*) from "+nd.rawTableName+" where ";
		for (String key : paramMap.keySet()) {
			querySql += String.format(" %s=:%s and", key, key);
			countSql += String.format(" %s=:%s and", key, key);
		}
		querySql = StringUtils.chomp(querySql, "and");
		countSql = StringUtils.chomp(countSql, "and");
		NSqlQuery<NEntity> query = createSqlQuery(querySql);
		NEntityResultRowBuilder rowBuilder=new NEntityResultRowBuilder(nd,false);
		query.setRowBuilder(rowBuilder);
		for (String key : paramMap.keySet()) {
			query.setParam(key, paramMap.get(key));
		}
		return new EntityQuery(query, countSql,rowBuilder);
	}
	
	/**
	 * Produces the same WHERE text as getEagerList but selects only key columns and defers
	 * building the query until the first run or page.
	 */
	public static EntityQuery getList(String tableName,Map<String,Object> paramMap){
		NEntityDefine nd = NormServer.get().getEntityDefines().get(tableName);
		String selectElements=getSelectElements(nd);
		String querySql="select "+selectElements+" from "+nd.rawTableName+" where ";
		String countSql="select count(*) from "+nd.rawTableName+" where ";
		for (String key : paramMap.keySet()) {
			querySql += String.format(" %s=:%s and", key, key);
			countSql += String.format(" %s=:%s and", key, key);
		}
		querySql = StringUtils.chomp(querySql, "and");
		countSql = StringUtils.chomp(countSql, "and");
		
		// Built on run or page, as getList(tableName) is, so setOrder and setParam still apply.
		EntityQuery entityQuery = new EntityQuery(querySql, countSql, tableName);
		// The WHERE keyword is already in the SQL, so later setParam calls join with " and ".
		entityQuery.appendWhere = true;
		entityQuery.paramMap.putAll(paramMap);
		return entityQuery;
		}
	
	public static EntityQuery getList(String tableName){
		NEntityDefine nd = NormServer.get().getEntityDefines().get(tableName);
		String selectElements=getSelectElements(nd);
		String querySql="select "+selectElements+" from "+nd.rawTableName;
		String countSql="select count(*) from "+nd.rawTableName;
		return new EntityQuery(querySql,countSql,tableName);		
	}
	
	/**
	 * Returns the key column list; for ids [a,b] this is "a,b", otherwise the single nd.id.
	 */
	private static String getSelectElements(NEntityDefine nd){
		String selectElements="";
		if(nd.ids.size()>1){
			for(String id:nd.ids){
				selectElements+=id+",";
			}
			selectElements=StringUtils.chomp(selectElements, ",");
		}else{
			selectElements=nd.id;
		}
		return selectElements;
	}
	
	/**
	 * Works in two modes: wrapping a query that is already built (getEagerList), or holding SQL
	 * text, an order and parameters that initSqlQuery turns into a query on the first run or page.
	 */
	public static class EntityQuery{
		private NSqlQuery<NEntity> query;
		private String countSql;		
		private String tableName;
		private String querySql;
		/**
		 * Records whether the SQL already contains WHERE, so the next condition begins with "
		 * where " or " and ".
		 */
		private boolean appendWhere=false;
		private String order;
		private Map<String,Object> paramMap=new HashMap<String,Object>();
		private NEntityResultRowBuilder rowBuilder;
		
		public EntityQuery(NSqlQuery<NEntity> query, String countSql,NEntityResultRowBuilder rowBuilder){
			this.query = query;
			this.countSql = countSql;
			this.rowBuilder=rowBuilder;
		}
		
		public EntityQuery(String querySql, String countSql,String tableName){
			this.countSql = countSql;
			this.querySql=querySql;
			this.tableName = tableName;
		}		
	
		/**
		 * Adds the condition to both the select and the count SQL. Conditions must be added before
		 * the first run or page, because initSqlQuery builds the query only once.
		 */
		public EntityQuery setParam(String paramName, Object value) {
			appendConditionWord();
			querySql += String.format("%s=:%s", paramName, paramName);
			countSql += String.format("%s=:%s", paramName, paramName);
			paramMap.put(paramName, value);			
			return this;
		}
		
		public EntityQuery setParam(String paramName,String op, Object value) {
			return setCustomParam(paramName,paramName,op,value);
		}
		
		/**
		 * Lets the column and the parameter name differ, so one column can be constrained twice;
		 * setCustomParam("age","minAge",">=",18) appends "age >= :minAge".
		 */
		public EntityQuery setCustomParam(String columnName,String paramName,String op, Object value) {
			appendConditionWord();
			querySql += String.format("%s %s :%s", columnName,op,paramName);
			countSql += String.format("%s %s :%s", columnName,op,paramName);
			paramMap.put(paramName, value);			
			return this;
		}
		
		/**
		 * 
		 * @param paramName
		 * @param values all elements should be the same type.
		 * @return
		 */
		public EntityQuery setInCriteriaParam(String paramName, Collection<?> values) {
			// The whole collection is stored as the value of a single named parameter inside "in
			// (...)".
			appendConditionWord();
			querySql += String.format("%s in (:%s)", paramName, paramName);
			countSql += String.format("%s in (:%s)", paramName, paramName);
			paramMap.put(paramName, values);			
			return this;
		}
		
		private void appendConditionWord(){
			if(!appendWhere){
				querySql+=" where ";
				countSql+=" where ";
				appendWhere=true;				
			}else{
				querySql+=" and ";
				countSql+=" and ";
			}
		}
		
		/**
		 * The order is appended only when the query is built, so it must be set before the first
		 * run or page.
		 */
		public EntityQuery setOrder(String order){
			this.order=order;
			return this;
		}
	
		public PagedResult<NEntity> run() {
			initSqlQuery();
			return query.query();
		}
		
		public <T extends AbstractEntity> PagedResult<T> runObj(){
			initSqlQuery();
			// Wraps the entity row builder so rows come back as AbstractEntity objects.
			return (PagedResult<T>) query.query(new RealEntityRowBuilder(rowBuilder));
		}
		
		private void initSqlQuery(){
			if(query==null){
				if(StringUtils.isNotEmpty(order)){
					querySql+=" order by "+order;
				}
				query = new NSqlQuery<NEntity>(querySql);
				NEntityDefine nd = NormServer.get().getEntityDefines().get(tableName);					
				// The row builder is created with true here and with false in getEagerList.
				rowBuilder=new NEntityResultRowBuilder(nd,true);
				query.setRowBuilder(rowBuilder);
				for (String key : paramMap.keySet()) {
					query.setParam(key, paramMap.get(key));
				}
			}
		}
		
		public PagedResult<NEntity> page(int rowInPage,int currentPage){
			initSqlQuery();
			// countSql carries the same conditions as the select, so the total it returns matches
			// the filtered rows.
			return query.queryWithPage(rowInPage,currentPage,countSql);
		}
		
		public <T extends AbstractEntity> PagedResult<T> pageObj(int rowInPage,int currentPage){
			initSqlQuery();
			return (PagedResult<T>) query.queryWithPage(rowInPage,currentPage,countSql,new RealEntityRowBuilder(rowBuilder));
		}
		
	}

	
	



	/**
	 * Entities are equal when they come from the same logical table and have equal ids; comparing
	 * entities from different tables throws.
	 */
	public static boolean eq(NEntity n1, NEntity n2) {
		if (n1.getDefine().tableName.equals(n2.getDefine().tableName)) {
			return n1.getId().equals(n2.getId());
		} else
			throw new RuntimeException("Not the same type " + n1 + "," + n2);
	}

	public static <T extends Map<String, Object>> NSqlQuery<T> createSqlQuery(
			String s, Object... args) {
		// String.format runs only when arguments are given, so SQL containing a literal % is safe
		// to pass with no arguments.
		if (args != null && args.length > 0)
			s = String.format(s, args);
		return new NSqlQuery<T>(s);

	}
	
	protected class NormSelect{
	}
	protected class NormUpdate{
	}

	protected static class Transaction{
	}
	
	protected static class ConnectionLog{
	}
	
	/**
	 * Begins the database transaction and then the cache transaction, and commits them in the same
	 * order. Any exception rolls back both and is rethrown wrapped in a RuntimeException.
	 */
	public static void inTransaction(NormTransactionCallback normTransactionCallback){
		NormServer.get().beginTransaction();
		CacheUtil.getCacheManager().beginTransaction();		
		try{
			normTransactionCallback.doInTransaction();
			NormServer.get().commit();
			CacheUtil.getCacheManager().commit();
		}catch(Exception e){
			NormServer.get().rollback();
			CacheUtil.getCacheManager().rollback();
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Does the same as the void variant, but also returns the callback's result and logs the
	 * failure before rethrowing it.
	 */
	public static Object inTransaction(NormTransactionCallbackEx normTransactionCallbackEx){
		Object result=null;
		NormServer.get().beginTransaction();
		CacheUtil.getCacheManager().beginTransaction();
		try{
			result=normTransactionCallbackEx.doInTransaction();
			NormServer.get().commit();
			CacheUtil.getCacheManager().commit();
		}catch(Exception e){
			NormServer.get().rollback();
			CacheUtil.getCacheManager().rollback();
			updateLog.error(e);
			throw new RuntimeException(e);
		}
		return result;
	}
	
	
}
