/*
 * Keeps the string init receives in a static field, which StartTest expects to be size=2.
 */
package com.jaltevia.norm;

import com.jaltevia.norm.connectionPool.ConnectionPoolInitializer;

/**
 * Test helper: a caller's pool initializer that keeps the string it is handed.
 */
public class RecordingPool implements ConnectionPoolInitializer {
	static String params;

	public void init(String conPoolDefineStr) {
		params = conPoolDefineStr;
	}
}
