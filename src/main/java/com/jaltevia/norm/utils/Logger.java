/*
 * Subclasses the log4j Logger so loggers made through the shared LoggerFactoryImpl gain a
 * printf-style warn. LogManager returns an existing logger of a name unchanged, so getLogger's
 * cast fails if another factory made that name first.
 */
package com.jaltevia.norm.utils;

import java.util.Formatter;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;

/**
 * log4j logger of this package, made through LoggerFactoryImpl; adds warn with a format string.
 */
public class Logger extends org.apache.log4j.Logger {
	private static final String FQCN = Logger.class.getName();
	private static final LoggerFactoryImpl factory = new LoggerFactoryImpl();
	private static final FormatterCache formatterCache = new FormatterCache();

	protected Logger(String name) {
		super(name);
	}

	public static Logger getLogger(Class clazz) {
		return (Logger) LogManager.getLogger(clazz.getName(), factory);
	}

	/**
	 * The logger of the class that calls this method.
	 */
	public static Logger getLogger() {
		// getCallerClass throws unless RETAIN_CLASS_REFERENCE is set.
		return getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
	}

	/**
	 * Formats like String.format, e.g. warn("Class %s", "A") logs "Class A".
	 */
	public void warn(String format, Object... args) {
		if (isEnabledFor(Level.WARN)) {
			// The Formatter writes into a StringBuilder, emptied first so text from an earlier
			// warning is not kept.
			Formatter formatter = formatterCache.get();
			((StringBuilder) formatter.out()).setLength(0);
			forcedLog(FQCN, Level.WARN, formatter.format(format, args).toString(), null);
		}
	}
}
