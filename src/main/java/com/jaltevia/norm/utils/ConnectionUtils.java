/*
 * Closes a JDBC resource so that neither a null nor a failing close throws, letting finally blocks
 * call it unguarded.
 */
package com.jaltevia.norm.utils;

/**
 * Quiet close of JDBC resources; a null is left alone.
 */
public class ConnectionUtils {

	/**
	 * Closes a ResultSet or a (Prepared)Statement; a failure to close is only printed.
	 */
	public static void close(AutoCloseable resource) {
		if (resource == null) {
			return;
		}
		try {
			resource.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
