package com.garvovia.utilities;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Hands out the application's log4j logger, which logs to the console; or the root logger alone,
 * when the caller configures that itself.
 */
public class ApplicationLogger {

	private static final String LOGGER_NAME = "com.garvovia";

	private static boolean onlyRootLogger = false;

	private static Logger logger;

	/**
	 * Synchronized so that two threads calling first cannot both see no logger and add two console
	 * appenders, which would print every root line twice.
	 */
	public static synchronized Logger getLogger() {
		// Read on every call, so the switch takes effect even after the logger has been made.
		if (onlyRootLogger) {
			return Logger.getRootLogger();
		}
		if (logger == null) {
			// the libraries, such as the SIP stack, log their errors to the console too
			Logger rootLogger = Logger.getRootLogger();
			rootLogger.setLevel(Level.ERROR);
			rootLogger.addAppender(new ConsoleAppender(new PatternLayout("[%d{DATE}] %p %C - %m%n")));
			logger = Logger.getLogger(LOGGER_NAME);
			logger.setLevel(Level.INFO);
		}
		return logger;
	}

	public static void setOnlyRootLogger(boolean onlyRootLogger) {
		ApplicationLogger.onlyRootLogger = onlyRootLogger;
	}
}
