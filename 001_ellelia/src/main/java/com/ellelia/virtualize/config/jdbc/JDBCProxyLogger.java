/*
 * Destination for JDBCEvent entries, with a readiness check, flushing and closing.
 */
package com.ellelia.virtualize.config.jdbc;

public interface JDBCProxyLogger {

	public boolean isReadyToLog();
	public void log(JDBCEvent logEntry);
	public void flush();
	public void close();
}
