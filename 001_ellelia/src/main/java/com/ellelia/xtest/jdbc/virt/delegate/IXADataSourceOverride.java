/*
 * Gives the XA-connection, log-writer and login-timeout methods of XADataSource Super-suffixed
 * counterparts with the same parameters and SQLException, so an implementer must provide both
 * forms.
 */
package com.ellelia.xtest.jdbc.virt.delegate;

import java.io.PrintWriter;
import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 * Adds all of the XA datasource methods w/ Super appended to end.
 */
public interface IXADataSourceOverride extends XADataSource {

	XAConnection getXAConnectionSuper() throws SQLException;

	XAConnection getXAConnectionSuper(String username, String password) throws SQLException;

	PrintWriter getLogWriterSuper() throws SQLException;

	void setLogWriterSuper(PrintWriter out) throws SQLException;

	/**
	 * Takes seconds, like the standard setLoginTimeout it mirrors.
	 */
	void setLoginTimeoutSuper(int seconds) throws SQLException;

	int getLoginTimeoutSuper() throws SQLException;
}
