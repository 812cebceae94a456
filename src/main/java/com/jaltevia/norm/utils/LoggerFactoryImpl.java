package com.jaltevia.norm.utils;

import org.apache.log4j.spi.LoggerFactory;

/**
 * a log factory implementation can be specified in log4j.properties: <br>
 * <code>
     log4j.loggerFactory=com.jaltevia.norm.utils.LoggerFactoryImpl
 * </code>
 * 
 * 
 */
public class LoggerFactoryImpl implements LoggerFactory {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.apache.log4j.spi.LoggerFactory#makeNewLoggerInstance(java.lang.String)
	 */
	@Override
	public org.apache.log4j.Logger makeNewLoggerInstance(String name) {
		// Every logger log4j creates through this factory is this package's Logger.
		return new Logger(name);
	}

}
