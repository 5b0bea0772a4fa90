/*
 * Sends debug messages to an SLF4J logger that is looked up by category name on every call.
 */
package com.tellelio.core.log;

import org.slf4j.LoggerFactory;

/**
 * 日志输出
 */
public class Trace {

	public static void logDebug(String category, String message) {
		LoggerFactory.getLogger(category).debug(message);
	}

	public static void logDebug(String category, String format, Object[] args) {
		LoggerFactory.getLogger(category).debug(format, args);
	}

}
