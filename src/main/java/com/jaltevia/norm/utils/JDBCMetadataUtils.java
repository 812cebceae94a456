package com.jaltevia.norm.utils;

import com.jaltevia.norm.NEntityDefine;
import com.jaltevia.norm.NEntityFieldDefine;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * utility class to inspect metadata of a jdbc database
 * 
 * 
 */
public class JDBCMetadataUtils {

	/**
	 * remove prefix for table name
	 * 
	 * @param tableName
	 * @param prefix
	 * @return
	 */
	private static String removePrefix(String tableName, String prefix) {
		// A null prefix, or a name without it, leaves the name unchanged; with prefix "n_",
		// "n_user" becomes "user".
		if (prefix != null && tableName.startsWith(prefix)) {
			// remove table prefix
			return tableName.substring(prefix.length());
		} else {
			return tableName;
		}
	}

	/**
	 * get entity/relation definition from metadata of database
	 * 
	 * @param conn
	 * @param catalog
	 * @param schema
	 * @param tablePrefix
	 *            , prefix of entities/relations
	 * @return
	 * @throws SQLException
	 */
	public static Map<String, NEntityDefine> createEntityDefines(Connection conn, String catalog, String schema,
			String tablePrefix) throws SQLException {
		Map<String, NEntityDefine> entities = new HashMap<String, NEntityDefine>();
		Map<String, Map<String, String>> fk = new HashMap<String, Map<String, String>>();
		DatabaseMetaData metaData = conn.getMetaData();
		String[] tableOnly = new String[] { "TABLE" };
		// A null prefix matches every table; otherwise it becomes a LIKE pattern, e.g. "n_" gives
		// "n_%".
		String prefixedTable = tablePrefix == null ? "%" : tablePrefix + "%";
		ResultSet rs = metaData.getTables(catalog, schema, prefixedTable, tableOnly);
		while (rs.next()) {
			String rawTableName = rs.getString("TABLE_NAME");
			// Entities are keyed by the stripped name, and foreign key targets are stripped the
			// same way so they match these keys.
			String tableName = removePrefix(rawTableName, tablePrefix);

			NEntityDefine ned = new NEntityDefine();
			ned.tableName = tableName;
			ned.rawTableName = rawTableName;

			// collect field information
			ResultSet tableMetaData = metaData.getColumns(catalog, schema, rawTableName, "%");
			// mark if this table define to use default value or not
			boolean hasDefaultValueField = false;
			while (tableMetaData.next()) {
				NEntityFieldDefine nfd = new NEntityFieldDefine();
				nfd.name = tableMetaData.getString("COLUMN_NAME");
				nfd.allowNull = "YES".equals(tableMetaData.getString("IS_NULLABLE"));
				nfd.decimalDigits = tableMetaData.getInt("DECIMAL_DIGITS");
				nfd.length = tableMetaData.getInt("COLUMN_SIZE");
				nfd.type = tableMetaData.getInt("DATA_TYPE");
				nfd.remarks = tableMetaData.getString("REMARKS");

				// primary key columns are marked below
				nfd.primaryKey = false;
				nfd.defaultValue = tableMetaData.getString("COLUMN_DEF");
				// An empty default string counts as no default.
				if (nfd.defaultValue != null && nfd.defaultValue.length() > 0) {
					hasDefaultValueField = true;
				}
				ned.fields.put(nfd.name, nfd);
			}
			tableMetaData.close();
			ned.hasDefaultValueField = hasDefaultValueField;

			// collect primary key
			ResultSet primaryKeys = metaData.getPrimaryKeys(catalog, schema, rawTableName);

			// Each key column goes into ids, so id ends up as the last column returned for a
			// composite key.
			while (primaryKeys.next()) {
				String columnName = primaryKeys.getString("COLUMN_NAME");
				NEntityFieldDefine nfd = ned.fields.get(columnName);

				nfd.primaryKey = true;
				ned.ids.add(columnName);
				ned.id = columnName;
			}
			primaryKeys.close();
			// only NEntityDefine with primary key can be put in entity list
			if (ned.id != null) {
				entities.put(ned.tableName, ned);
			} else {
				rs.close();
				throw new RuntimeException("Table must have primary key :" + rawTableName);
			}

			// collect foreign key
			ResultSet foreignKeys = metaData.getImportedKeys(catalog, schema, rawTableName);
			// 前请是本表
			Map<String, String> fkOfTable = new HashMap<String, String>();
			while (foreignKeys.next()) {
				// 引用表的表名
				String pkTable = foreignKeys.getString("PKTABLE_NAME");
				// 引用表的列名
				String pkColumn = foreignKeys.getString("PKCOLUMN_NAME");
				// 被引用表名（也即表名）
				String fkTable = foreignKeys.getString("FKTABLE_NAME");
				// 被引用列名
				String fkColumn = foreignKeys.getString("FKCOLUMN_NAME");
				// Keyed by the local column, so a second key on the same column replaces the
				// first.
				fkOfTable.put(fkColumn, removePrefix(pkTable, tablePrefix));
			}
			foreignKeys.close();
			// 保存table引用信息,表名->外部表名（名称已去掉前缀）
			fk.put(tableName, fkOfTable);
		}
		rs.close();

		// handle table reference information
		for (String sourceTableName : fk.keySet()) {
			Map<String, String> fkOfTable = fk.get(sourceTableName);
			for (String sourceColumn : fkOfTable.keySet()) {
				String targetTableName = fkOfTable.get(sourceColumn);
				NEntityDefine sourceEntity = entities.get(sourceTableName);

				NEntityDefine targetEntity = entities.get(targetTableName);
				// The target must be among the scanned entities, so a table outside the prefix or
				// schema fails here.
				if (targetEntity == null) {
					throw new RuntimeException("The referenced target is not a valid entity:" + sourceTableName + "->"
							+ targetTableName);
				}
				// A reference must map one column to one key column, so composite targets are
				// rejected.
				if (targetEntity.ids.size() > 1) {
					throw new RuntimeException(
							"Currently the referenced target must have single column primary key :" + targetTableName);
				}

				sourceEntity.references.put(sourceColumn, targetEntity);
			}
		}

		// Check table with auto increment id
		for (String tableName : entities.keySet()) {
			NEntityDefine entityDefine = entities.get(tableName);
			Statement smt = conn.createStatement();
			// 如果是关联表，不处理
			if (StringUtils.isEmpty(entityDefine.id)) {
				smt.close();
				continue;
			}

			// Only the result metadata is used; it describes the column even when the table has no
			// rows.
			ResultSet result;
			try {
				result = smt.executeQuery(String.format("select %s from %s limit 1", entityDefine.id, entityDefine.rawTableName));
			} catch (SQLException e) {
				smt.close();
				throw e;
			}
			ResultSetMetaData rmd = result.getMetaData();
			// Column 1 is the id column selected above.
			if (rmd.getColumnCount() > 0 && rmd.isAutoIncrement(1)) {
				entityDefine.fields.get(entityDefine.id).autoIncrement = true;

			}
			result.close();
			smt.close();
		}

		return entities;
	}

	/**
	 * Dumps a table's contents to StringBuffer
	 * 
	 * @param dbConn
	 *            the database connection to be used
	 * @param result
	 *            the Appendable to append data to
	 * @param tableName
	 *            the name of the table to be dumped
	 */
	private static void dumpTable(Connection dbConn, StringBuffer result, String tableName) {
		try {
			PreparedStatement stmt = dbConn.prepareStatement("SELECT * FROM " + tableName);
			ResultSet rs = stmt.executeQuery();
			ResultSetMetaData metaData = rs.getMetaData();
			int columnCount = metaData.getColumnCount();

			// Each row becomes one INSERT; values are quoted with quotes backslash-escaped, so
			// O'Brien becomes 'O\'Brien', and nulls stay unquoted. An SQLException is printed and
			// leaves partial output in result.
			result.append("\n\n-- Data for " + tableName + "\n");

			while (rs.next()) {
				result.append("INSERT INTO " + tableName + " VALUES (");
				for (int i = 0; i < columnCount; i++) {
					if (i > 0) {
						result.append(", ");
					}
					Object value = rs.getObject(i + 1);
					if (value == null) {
						result.append("NULL");
					} else {
						String outputValue = value.toString();
						outputValue = outputValue.replace("'", "\\'");
						result.append("'" + outputValue + "'");
					}
				}
				result.append(");\n");
			}
			rs.close();
			stmt.close();
		} catch (SQLException e) {
			System.err.println("Unable to dump table " + tableName + " because: " + e);
		}
	}


	/**
	 * execute a sql statement
	 * 
	 * @param c
	 * @param sql
	 * @param out
	 * @param outDelimiter
	 * @throws SQLException
	 */
	public static void execStatement(Connection c, String sql, PrintWriter out, String outDelimiter) throws SQLException {
		Statement statement = c.createStatement();

		System.out.println(sql);

		try {
			statement.execute(sql);
		} catch (SQLException e) {
			statement.close();
			throw e;
		}
		// JDBC returns -1 here when the statement produced a result set instead of an update
		// count.
		int updateCount = statement.getUpdateCount();

		// With delimiter ";" and 3 rows this writes ";", then "3 rows affected.;;".
		out.println(outDelimiter);
		out.print(updateCount);
		out.println(" rows affected." + outDelimiter + outDelimiter);

		statement.close();
	}
}
