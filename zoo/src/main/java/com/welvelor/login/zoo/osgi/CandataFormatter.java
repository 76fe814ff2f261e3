package com.welvelor.login.zoo.osgi;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line a record in the log file: time, level, message, then the stack trace if any.
 */
public class CandataFormatter extends Formatter {

	/**
	 * Times are in the system's default zone, shown to the millisecond.
	 */
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

	@Override
	public String format(LogRecord record) {
		var line = new StringBuilder(TIME.format(Instant.ofEpochMilli(record.getMillis())))
				.append(' ').append(record.getLevel())
				.append(' ').append(formatMessage(record))
				.append(System.lineSeparator());
		// The trace follows the message line, so a record that carries a throwable takes several
		// lines.
		if (record.getThrown() != null) {
			var trace = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(trace));
			line.append(trace);
		}
		return line.toString();
	}
}
