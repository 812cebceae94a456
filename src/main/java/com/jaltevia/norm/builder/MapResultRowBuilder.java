/*
 * Builds one insertion-ordered map per ResultSet row, from column label to value, through a single
 * shared instance that keeps no state.
 */
package com.jaltevia.norm.builder;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * NSqlQuery's default builder: one Map per row, keyed by column label in column order.
 */
public class MapResultRowBuilder implements ResultRowBuilder<Map<String, Object>> {

	private static final MapResultRowBuilder instance = new MapResultRowBuilder();

	public static MapResultRowBuilder getInstance() {
		return instance;
	}

	public Map<String, Object> buildRow(ResultSet rs) throws SQLException {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		ResultSetMetaData meta = rs.getMetaData();
		// Reads the row under the cursor without moving it; columns count from 1, and a repeated
		// label keeps the later value.
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			row.put(meta.getColumnLabel(i), rs.getObject(i));
		}
		return row;
	}
}
