/*
 * Declares Super-suffixed counterparts of the DataSource connection, login-timeout and log-writer
 * methods, with matching parameters and SQLException.
 */
package com.ellelia.xtest.jdbc.virt.delegate;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Adds all of the datasource methods w/ Super appended to end.
 */
public interface IDataSourceOverride extends DataSource {

	Connection getConnectionSuper() throws SQLException;

	Connection getConnectionSuper(String username, String password) throws SQLException;

	/**
	 * Its signature is identical in the pool, plain and XA interfaces, so one class implementing
	 * several of them satisfies all three with one method.
	 */
	int getLoginTimeoutSuper() throws SQLException;

	PrintWriter getLogWriterSuper() throws SQLException;

	void setLoginTimeoutSuper(int seconds) throws SQLException;

	void setLogWriterSuper(PrintWriter out) throws SQLException;

}
