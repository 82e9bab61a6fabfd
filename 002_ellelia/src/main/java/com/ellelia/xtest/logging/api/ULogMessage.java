package com.ellelia.xtest.logging.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Utility for forming messages of Throwable
 * that is convenient for Unified Logging.
 * Some args (like filters) are hardcoded
 * as they are internal parts of implementation,
 * not part of common contract.
 */
public final class ULogMessage {
	private static final Set<String> DEFAULT_FILTER;

	static {
		// Any stack line containing one of these substrings is skipped when looking for the
		// caller.
		final Set<String> filter = new HashSet<String>();
		// Renaming these classes will break the filtering
		filter.add("at com.ellelia.xtest.logging.api.ParasoftLogger");
		filter.add("at com.ellelia.xtest.logging.api.ULogMessage");
		filter.add(".verbose(");
		filter.add(".verboseReset(");
		filter.add("at com.ellelia.xtest.logging.api.Verbose");
		filter.add("at com.ellelia.xtest.util.logging.EnhancedLogger");

		DEFAULT_FILTER = Collections.unmodifiableSet(filter);
	}

	// Only static methods
	private ULogMessage() {
		super();
	}

	/**
	 * Creates cuter message for {@link Throwable}.
	 */
	public static String createMessage(final Object object, final Throwable throwable) {
		// Without a throwable only the message text is returned, or "{no message}" when the
		// message is null too.
		if (throwable == null) {
			return (object != null ? object.toString() : "{no message}");
		}
		final StringBuffer sbMessage = new StringBuffer();

		// With a throwable, the message goes on its own line above the full stack trace.
		if (object != null) {
			sbMessage.append(object.toString());
			sbMessage.append(ParasoftLogger.LINE_SEPARATOR);
		}
		sbMessage.append(getStackTrace(throwable));

		return sbMessage.toString();
	}

	private static String getStackTrace(final Throwable throwable) {
		final StringWriter stringWriter = new StringWriter();
		final PrintWriter writer = new PrintWriter(stringWriter);
		try {
			// If printing the trace throws, the exception class name is written instead, so some
			// text is always returned.
			throwable.printStackTrace(writer);
		}
		catch (final Throwable th) {
			// failed case - will show only class name
			stringWriter.write("Can't build stack trace of: ");
			stringWriter.write(throwable.getClass().getName());
			stringWriter.write(ParasoftLogger.LINE_SEPARATOR);
		}
		finally {
			writer.close();
		}
		return stringWriter.getBuffer().toString();
	}

	/**
	 * Return String of first line from stack trace that does't match the filter
	 */
	public static String getCallingInfo() {
		return getCallingInfo(DEFAULT_FILTER);
	}

	/**
	 * Return String of first line from stack trace that does't match the filter
	 */
	public static String getCallingInfo(final Set<String> filters) {
		BufferedReader reader = null;
		try {
			final String sStackTrace = getStackTrace(new Throwable());
			reader = new BufferedReader(new StringReader(sStackTrace));
			// Only frame lines count, after trimming. The "at " prefix is cut, so "at
			// a.B.c(B.java:5)" yields "a.B.c(B.java:5)".
			for (String sLine = reader.readLine(); sLine != null; sLine = reader.readLine()) {
				sLine = sLine.trim();
				// starts with word at...
				if (sLine.startsWith("at ") && !applyFilter(filters, sLine)) {
					return sLine.substring(3);
				}
			}
		}
		catch (final Throwable th) { // NOPMD
			// parsing of stack trace has unexpected exception
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				}
				catch (final IOException e) {
					// ignore
				}
			}
		}
		// Null when every frame is filtered or reading the trace fails.
		return null;
	}

	private static boolean applyFilter(final Set<String> filters, final String sLine) {
		final Iterator<String> iterator = filters.iterator();
		while (iterator.hasNext()) {
			// Filters are plain substrings matched anywhere in the line, not prefixes or patterns.
			if (sLine.indexOf(iterator.next()) != -1) {
				return true;
			}
		}
		return false;
	}
}
