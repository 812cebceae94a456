/*
 * Runs one SQL string with named parameters written as :name, turning each into JDBC placeholders
 * in text order before execution. setParam records where each name occurs and its value, and
 * Collection values are expanded into one placeholder per element for IN lists. query,
 * queryWithPage and update each run inside Norm.inTransaction on the server's connection and close
 * their statement and result set afterwards; queryWithPage first runs a count query and then
 * fetches one page with a limit clause.
 */
package com.jaltevia.norm;

import com.jaltevia.norm.builder.MapResultRowBuilder;
import com.jaltevia.norm.builder.NEntityResultRowBuilder;
import com.jaltevia.norm.builder.RealEntityRowBuilder;
import com.jaltevia.norm.builder.ResultRowBuilder;
import com.jaltevia.norm.objectMapping.AbstractEntity;
import com.jaltevia.norm.objectMapping.Table;
import com.jaltevia.norm.utils.ConnectionUtils;
import com.jaltevia.norm.utils.Logger;
import com.jaltevia.norm.utils.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NSqlQuery<T> {
	private static final Logger selectLog = Logger
			.getLogger(Norm.NormSelect.class);
	private static final Logger updateLog = Logger
			.getLogger(Norm.NormUpdate.class);
	private String sql;
	/**
	 * Keyed by the character offset of each :name match, and sorted, so iterating values gives
	 * parameters in the order they appear in the SQL.
	 */
	private Map<Integer, String> paramPos = new TreeMap<Integer, String>();
	private Map<String, Object> namedParamValue = new HashMap<String, Object>();
	private Map<Integer, Object> posValue = new HashMap<Integer, Object>();
	private ResultRowBuilder rowBuilder = MapResultRowBuilder.getInstance();
	/**
	 * Element count of each parameter whose value is a Collection, used to expand :name into that
	 * many placeholders.
	 */
	private Map<String, Integer> inCriteriaMap = new HashMap<String, Integer>();
	/**
	 * -1 means no limit; setLimit makes query add a limit clause and makes queryWithPage refuse to
	 * run.
	 */
	private int limit = -1;
	private int beginAt = 0;

	public NSqlQuery(String sql) {
		this.sql = sql;
	}

	PagedResult pr = new PagedResult();

	public PagedResult<T> query() {
		return query(rowBuilder);
	}

	public <E> PagedResult<E> query(final ResultRowBuilder<E> builder) {

		// Appended to a copy of the stored sql, so each call adds it once; beginAt 20 and limit 10
		// give " limit 20,10".
		String sql = this.sql;
		if (limit >= 0 && beginAt > 0) {
			sql = this.sql + " limit " + beginAt + "," + limit;
		}
		if (limit >= 0 && beginAt == 0) {
			sql = this.sql + " limit " + limit;
		}

		final String SQL = sql;
		return (PagedResult) Norm
				.inTransaction(new NormTransactionCallbackEx() {
					public Object doInTransaction() throws Exception {
						NormServer server = NormServer.get();
						Connection conn = server.getConnection();

						PreparedStatement ps = null;
						ResultSet rs = null;
						try {
							ps = createParamStatement(conn, SQL);

							rs = ps.executeQuery();
							int rowCount = 0;
							while (rs.next()) {
								pr.add(builder.buildRow(rs));
								rowCount++;
							}

							selectLog.debug("[" + rowCount + " rows] " + SQL);
							pr.totalPage = 1;
							pr.totalRowCount = rowCount;

						} catch (SQLException e) {
							selectLog.debug("[exception] " + SQL);
							throw e;
						} finally {
							ConnectionUtils.close(rs);
							ConnectionUtils.close(ps);
						}
						return pr;
					}
				});

	}

	public <E extends AbstractEntity> PagedResult<E> queryObj(Class<E> clazz) {

		// The table definition is found by the name in the class's @Table annotation, so the class
		// must carry that annotation.
		Table annotation = clazz.getAnnotation(Table.class);
		NEntityDefine nd = NormServer.get().getEntityDefines()
				.get(annotation.name());
		return query(new RealEntityRowBuilder(new NEntityResultRowBuilder(nd,
				false)));
	}

	private PreparedStatement createParamStatement(Connection conn, String sql)
			throws SQLException {

		if (!paramPos.isEmpty()) {
			int i = 1;// JDBC由1开始数数
			for (String paramName : paramPos.values()) {
				// An IN parameter with three elements becomes ?,?,? (leftPad to length 3*2-1 = 5
				// with ?,) and binds its elements at the next three positions.
				if (inCriteriaMap.containsKey(paramName)) {
					Integer count = inCriteriaMap.get(paramName);
					Collection<?> inValues = (Collection) namedParamValue
							.get(paramName);
					sql = sql.replaceAll(":" + paramName + "\\b",
							StringUtils.leftPad("?", count * 2 - 1, "?,"));

					for (Object object : inValues) {
						posValue.put(i++, object);
					}
				} else {
					// replaceAll substitutes every occurrence at once, but each recorded
					// occurrence still takes its own position, so a name used twice gets two ? and
					// two bound copies of the value.
					sql = sql.replaceAll(":" + paramName + "\\b", "?");
					posValue.put(i++, namedParamValue.get(paramName));
				}
			}
		}
		PreparedStatement ps = conn.prepareStatement(sql);
		for (Integer position : posValue.keySet()) {
			ps.setObject(position, posValue.get(position));
		}
		return ps;

	}

	public PagedResult<T> queryWithPage(int rowInPage, int currentPage,
			String countSql) {
		return queryWithPage(rowInPage, currentPage, countSql, rowBuilder);
	}

	public <E extends AbstractEntity> PagedResult<E> queryObjWithPage(
			int rowInPage, int currentPage, String countSql, Class<E> clazz) {
		Table annotation = clazz.getAnnotation(Table.class);
		NEntityDefine nd = NormServer.get().getEntityDefines()
				.get(annotation.name());
		return queryWithPage(rowInPage, currentPage, countSql,
				new RealEntityRowBuilder(new NEntityResultRowBuilder(nd, false)));

	}

	public <E> PagedResult<E> queryWithPage(final int rowInPage,
			final int currentPage, final String countSql,
			final ResultRowBuilder<E> builder) {
		// Paging adds its own limit clause, so a limit from setLimit is rejected here.
		if (limit >= 0) {
			throw new RuntimeException("你已经设置过了limit，请直接调用query或queryObj方法");
		}
		final String SQL = sql;
		return (PagedResult) Norm
				.inTransaction(new NormTransactionCallbackEx() {
					public Object doInTransaction() throws Exception {
						NormServer server = NormServer.get();
						Connection conn = server.getConnection();

						PagedResult pr = new PagedResult();
						PreparedStatement ps = null;
						ResultSet rs = null;
						try {
							// Values are bound by their position in the main SQL, so countSql must
							// use the same parameter names in the same order, and its first column
							// of the first row must hold the total.
							ps = createParamStatement(conn, countSql);

							rs = ps.executeQuery();
							rs.next();
							int rowCount = rs.getInt(1);
							// Ceiling division: 25 rows at 10 per page give (25 + 9) / 10 = 3
							// pages.
							pr.totalPage = (rowCount + (rowInPage - 1))
									/ rowInPage;
							pr.currentPage = currentPage;
							pr.totalRowCount = rowCount;
							pr.currentPageRowCount = 0;

							// Past the last page no row query runs, and the result holds only the
							// counts with no rows.
							if (currentPage <= pr.totalPage) {
								// Page 3 of 10 rows starts at row 10 * (3 - 1) = 20, giving limit
								// 20,10.
								int beginRow = rowInPage * (currentPage - 1);
								String sql2 = SQL + " limit " + beginRow + ","
										+ rowInPage;

								PreparedStatement ps1 = null;
								ResultSet rs1 = null;
								try {
									ps1 = createParamStatement(conn, sql2);
									rs1 = ps1.executeQuery();
									while (rs1.next()) {
										pr.add(builder.buildRow(rs1));
										pr.currentPageRowCount++;
									}
								} finally {
									ConnectionUtils.close(rs1);
									ConnectionUtils.close(ps1);
								}

								selectLog.debug("[" + pr.currentPageRowCount + " rows] " + sql2);
							}

						} catch (SQLException e) {
							selectLog.debug("[exception] " + sql);
							throw e;
						} finally {
							ConnectionUtils.close(rs);
							ConnectionUtils.close(ps);

						}
						return pr;
					}
				});

	}

	/**
	 * A statement that fails with SQLException throws, and the transaction it runs in rolls back.
	 */
	public int update() {
		return (Integer) Norm
				.inTransaction(new NormTransactionCallbackEx() {
					public Object doInTransaction() throws Exception {
						NormServer server = NormServer.get();
						Connection conn = server.getConnection();
						int rowAffected = 0;
						PreparedStatement ps = null;
						try {
							ps = createParamStatement(conn, sql);
							rowAffected = ps.executeUpdate();
							updateLog.debug("[" + rowAffected + " rows updated] "
									+ sql);
						} catch (SQLException e) {
							updateLog.debug("[exception]" + sql);
							throw e;
						} finally {
							ConnectionUtils.close(ps);
						}
						return rowAffected;
					}
				});

	}

	/**
	 * beginAt is the zero-based row offset; with beginAt 0 query emits only limit n.
	 */
	public NSqlQuery<T> setLimit(int beginAt, int limit) {
		this.beginAt = beginAt;
		this.limit = limit;
		return this;
	}

	/**
	 * 当未设置beginAt时，可以用setLimit方法
	 */
	public NSqlQuery<T> setLimit(int limit) {
		this.limit = limit;
		return this;
	}

	public NSqlQuery<T> setParam(String paramName, Object value) {
		// \b stops :id from matching inside :idx; every match offset is stored, so a repeated name
		// is bound at each place.
		Pattern pattern = Pattern.compile(":" + paramName + "\\b");
		Matcher matcher = pattern.matcher(sql);
		boolean found = false;
		while (matcher.find()) {
			paramPos.put(matcher.start(), paramName);
			found = true;
		}
		// A name absent from the SQL throws at once rather than at execution.
		if (!found) {
			throw new RuntimeException("param not exist " + paramName
					+ " and sql is " + sql);
		}
		namedParamValue.put(paramName, value);

		// Collection values mark the name for IN expansion by their size.
		if (value instanceof Collection) {
			inCriteriaMap.put(paramName, ((Collection) value).size());
		}

		return this;

	}

	public void setRowBuilder(ResultRowBuilder rowBuilder) {
		this.rowBuilder = rowBuilder;
	}

}
