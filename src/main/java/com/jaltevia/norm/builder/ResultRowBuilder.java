/*
 * Maps the ResultSet's current row to one result object.
 */
package com.jaltevia.norm.builder;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultRowBuilder<T> {

	T buildRow(ResultSet rs) throws SQLException;
}
