/*
 * Pairs the pooled-connection, log-writer and login-timeout methods of ConnectionPoolDataSource
 * with Super-suffixed twins that keep the same parameters and checked exception, so an
 * implementing class must supply both forms.
 */
package com.ellelia.xtest.jdbc.virt.delegate;

import java.io.PrintWriter;
import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * Adds all of the connection pool datasource methods w/ Super appended to end.
 */
public interface IConnectionPoolDataSourceOverride extends ConnectionPoolDataSource {

	PooledConnection getPooledConnectionSuper() throws SQLException;

	PooledConnection getPooledConnectionSuper(String user, String password) throws SQLException;

	PrintWriter getLogWriterSuper() throws SQLException;

	void setLogWriterSuper(PrintWriter out) throws SQLException;

	/**
	 * Takes seconds, like the standard setLoginTimeout it mirrors.
	 */
	void setLoginTimeoutSuper(int seconds) throws SQLException;

	int getLoginTimeoutSuper() throws SQLException;

}
