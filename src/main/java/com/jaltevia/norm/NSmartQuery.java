/*
 * Builds and runs a select over one table from a fixed condition string, a map of equality
 * conditions and an order-by clause, then keeps the result for its count accessors. The setters
 * store their parts and return this; run assembles the SQL, binds each map value by its key and
 * runs the query with an entity row builder.
 */
package com.jaltevia.norm;

import com.jaltevia.norm.builder.NEntityResultRowBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NSmartQuery extends HashMap {
	private static Map<String, NSmartQuery> queryCache = new HashMap<String, NSmartQuery>();

	private String tableName;
	private String staticCondition;
	private Map<String, String> dynamicConditions;
	private String orderby;
	private List joins;
	private List queryFields;
	private PagedResult<NEntity> result;

	public NSmartQuery(String tableName) {
		this.tableName = tableName;
	}

	public NSmartQuery condition(String staticCondition) {
		this.staticCondition = staticCondition;
		return this;
	}

	public NSmartQuery dynamicCondition(Map dynamicConditions) {
		this.dynamicConditions = dynamicConditions;
		return this;
	}

	public NSmartQuery orderBy(String orderby) {
		this.orderby = orderby;
		return this;
	}

	public NSmartQuery run() {
		NormServer server = NormServer.get();

		server.getConnection();

		NEntityDefine nd = server.getEntityDefines().get(
				this.tableName);
		StringBuffer sql = new StringBuffer("select * from ");
		sql.append(nd.rawTableName).append(" ");
		if (staticCondition != null) {
			sql.append("where").append(staticCondition);
		}
		// Map keys become key=:key joined by and, in the map's iteration order: keys name and age
		// with no fixed condition give where name=:name and age=:age.
		String conditionWord = staticCondition == null ? "where " : " and ";
		if (this.dynamicConditions != null) {
			for (String key : this.dynamicConditions.keySet()) {
				sql.append(conditionWord).append(String.format("%s=:%s", key, key));
				conditionWord = " and ";
			}
		}
		if (orderby != null) {
			sql.append(" order by ").append(orderby);
		}
		NSqlQuery<NEntity> query = Norm.createSqlQuery(sql.toString());
		query.setRowBuilder(new NEntityResultRowBuilder(nd, false));
		if (this.dynamicConditions != null) {
			for (String key : this.dynamicConditions.keySet()) {
				query.setParam(key, this.dynamicConditions.get(key));
			}
		}
		result = query.query();
		return this;
	}

	/**
	 * Reads the result stored by run, so run must be called first.
	 */
	public int getRecordNumber() {
		return result.totalRowCount;
	}

	public int getTotalPage() {
		return result.totalPage;
	}
}
