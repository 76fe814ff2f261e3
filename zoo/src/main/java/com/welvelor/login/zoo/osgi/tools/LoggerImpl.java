package com.welvelor.login.zoo.osgi.tools;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;

/**
 * Writes the framework's log entries to the "Candata" logger.
 */
public class LoggerImpl implements LogListener {

	static final Logger logger = Logger.getLogger("Candata");

	@Override
	public void logged(LogEntry entry) {
		var level = switch (entry.getLogLevel()) {
			// AUDIT has no java.util.logging counterpart and is logged at INFO.
			case AUDIT, INFO -> Level.INFO;
			case ERROR -> Level.SEVERE;
			case WARN -> Level.WARNING;
			case DEBUG -> Level.FINE;
			case TRACE -> Level.FINER;
		};
		// A null exception is accepted and logs the message alone.
		logger.log(level, entry.getBundle().getSymbolicName() + ": " + entry.getMessage(), entry.getException());
	}
}
