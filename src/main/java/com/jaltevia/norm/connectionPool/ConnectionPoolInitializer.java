package com.jaltevia.norm.connectionPool;

/**
 * If want to pass some external params to ConnectionPoolFactory, you can use this class.
 * The ConnectionPoolFactory should implement this interface.
 *
 */
public interface ConnectionPoolInitializer {	
	/**
	 * Receives the raw pool definition string, whose format is up to the implementing factory.
	 */
	void init(String conPoolDefineStr);
}
