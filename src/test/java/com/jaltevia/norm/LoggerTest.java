/*
 * Configures log4j from inline XML naming LoggerFactoryImpl as factory, then checks that loggers
 * come out as the package's Logger, that warn formats and respects the level, and that getLogger()
 * names its caller.
 */
package com.jaltevia.norm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltevia.norm.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;

import org.apache.log4j.LogManager;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.xml.DOMConfigurator;
import org.junit.Test;

public class LoggerTest {

	@Test
	public void log4jMakesThisLoggerAndWarnFormats() {
		String config = "<!DOCTYPE log4j:configuration SYSTEM 'log4j.dtd'><log4j:configuration xmlns:log4j='http://jakarta.apache.org/log4j/'>"
				+ "<logger name='norm.test'><level value='warn'/></logger>"
				+ "<categoryFactory class='com.jaltevia.norm.utils.LoggerFactoryImpl'/></log4j:configuration>";
		new DOMConfigurator().doConfigure(new ByteArrayInputStream(config.getBytes()), LogManager.getLoggerRepository());
		org.apache.log4j.Logger made = LogManager.getLogger("norm.test");
		assertTrue(made instanceof Logger);
		StringWriter text = new StringWriter();
		// Writing into a StringWriter lets the exact SimpleLayout text be compared.
		made.addAppender(new WriterAppender(new SimpleLayout(), text));
		((Logger) made).warn("Class %s has %d fields", "Book", 2);
		((Logger) made).warn("Class %s", "Author");
		((Logger) made).info("not at warn level");
		String n = System.lineSeparator();
		// The warn level set in the XML drops the info call, so just two lines are expected.
		assertEquals("WARN - Class Book has 2 fields" + n + "WARN - Class Author" + n, text.toString());
		assertEquals(LoggerTest.class.getName(), Logger.getLogger().getName());
	}
}
