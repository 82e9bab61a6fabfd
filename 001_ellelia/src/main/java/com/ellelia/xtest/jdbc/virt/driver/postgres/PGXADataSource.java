/*
 * Makes a PostgreSQL XA data source send connection requests through an XADataSourceDelegate built
 * from a new configuration provider, while still being the driver's own data source. Connection,
 * reference and login-timeout calls go to the delegate unless the calling thread is inside one of
 * the *Super methods, which call the parent driver. A thread-local flag is set and cleared around
 * each *Super call, and while it is set the overridden methods go to the parent as well. Server
 * and URL setters let the delegate rewrite the value first. User and password are kept here and
 * passed to the delegate on argument-less connection requests, and mode, logging and remote-server
 * settings are forwarded to the delegate.
 */
package com.ellelia.xtest.jdbc.virt.driver.postgres;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IParasoftDataSource;
import com.ellelia.xtest.jdbc.virt.delegate.IDataSourceOverride;
import com.ellelia.xtest.jdbc.virt.delegate.IReferenceableOverride;
import com.ellelia.xtest.jdbc.virt.delegate.IXADataSourceOverride;
import com.ellelia.xtest.jdbc.virt.delegate.XADataSourceDelegate;
import com.ellelia.xtest.jdbc.virt.proxy.ProxyDriverManager;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.sql.XAConnection;

@SuppressWarnings("nls")
public class PGXADataSource extends org.postgresql.xa.PGXADataSource
		implements IXADataSourceOverride, IDataSourceOverride, IReferenceableOverride, IParasoftDataSource {

	/**
	 * Built once in the constructor and used by nearly all methods; it also supplies the provider
	 * used for debug and error logging.
	 */
	private XADataSourceDelegate _xaDelegate;
	/**
	 * Per-thread pass-through flag, true only while a *Super method of this object runs on that
	 * thread; it is null on threads that never called one, which is why each check tests for null
	 * before unboxing.
	 */
	private ThreadLocal<Boolean> _invokeSuper = new ThreadLocal<Boolean>();

	/**
	 * Credentials are kept here rather than only in the parent, because the argument-less
	 * getConnection and getXAConnection pass them to the delegate.
	 */
	private String username = null;
	private String password = null;

	/**
	 * Create data source
	 */
	public PGXADataSource() throws SQLException {
		IConfigurationProvider provider = ProxyDriverManager.createConfiguration();
		// The delegate is given this object, whose *Super methods reach the parent driver; it is
		// created before any setter can run, so later setters can use it.
		_xaDelegate = new XADataSourceDelegate(provider, this);
		_xaDelegate.getProvider().debug("Parasoft JDBC Driver for Postgres", "PGXADataSource", this);
		_xaDelegate.getProvider().setParasoftDataSource(this);
	}

	@Override
	public String getDescription() {
		_xaDelegate.getProvider().debug("", "getDescription", this);
		return super.getDescription();
	}

	@Override
	public Reference getReference() throws NamingException {
		// While getReferenceSuper runs on this thread, the parent answers, so a call the parent
		// makes back into this method does not go to the delegate.
		if (_invokeSuper.get() != null && _invokeSuper.get())
			return super.getReference();
		return _xaDelegate.getReference();
	}

	@Override
	public Connection getConnection() throws SQLException {
		if (_invokeSuper.get() != null && _invokeSuper.get())
			return super.getConnection();

		// Uses the values stored by setUser and setPassword; either may still be null if it was
		// never set.
		return _xaDelegate.getConnection(username, password);
	}

	@Override
	public Connection getConnection(String user, String password) throws SQLException {
		if (_invokeSuper.get() != null && _invokeSuper.get())
			return super.getConnection(user, password);
		return _xaDelegate.getConnection(user, password);
	}

	@Override
	public XAConnection getXAConnection() throws SQLException {
		if (_invokeSuper.get() != null && _invokeSuper.get())
			return super.getXAConnection();
		return _xaDelegate.getXAConnection(username, password);
	}

	@Override
	public XAConnection getXAConnection(String user, String password) throws SQLException {
		if (_invokeSuper.get() != null && _invokeSuper.get())
			return super.getXAConnection(user, password);
		return _xaDelegate.getXAConnection(user, password);
	}

	@Override
	public void setLoginTimeout(int seconds) {
		// Inside setLoginTimeoutSuper the parent's own value is set; otherwise the delegate's
		// value is set, and a failure is logged and swallowed because this override declares no
		// SQLException.
		if (_invokeSuper.get() != null && _invokeSuper.get()) {
			super.setLoginTimeout(seconds);
		} else {
			_xaDelegate.getProvider().debug(null, "setLoginTimeout0", this, seconds);
			try {
				_xaDelegate.setLoginTimeout(seconds);
			} catch (SQLException e) {
				_xaDelegate.getProvider().error(
						"SQLException was thrown on setLoginTimeout from XADataSourceDelegate: " + e.getMessage(), e); //$NON-NLS-1$
			}
		}
	}

	@Override
	public int getLoginTimeout() {
		if (_invokeSuper.get() != null && _invokeSuper.get())
			return super.getLoginTimeout();
		try {
			// If the delegate fails, the error is logged and 0 is returned, since this override
			// cannot throw SQLException.
			return _xaDelegate.getLoginTimeout();
		} catch (SQLException e) {
			_xaDelegate.getProvider().error(
					"SQLException was thrown on getLoginTimeout from XADataSourceDelegate: " + e.getMessage(), e); //$NON-NLS-1$
			return 0;
		}
	}

	/**
	 * Not overriding public java.lang.String
	 * org.postgresql.ds.PGSimpleDataSource.getURL()
	 */

	public void setURL(String url) {
		// The URL may be rewritten by the delegate before being stored. The parent takes the
		// server, port and database from it, and it is kept as the provider's original URL.
		url = _xaDelegate.configureDataSourceFromProperty(url, this);
		_xaDelegate.getProvider().debug(null, "setURL", this, url);
		super.setURL(url);
		_xaDelegate.getProvider().setOriginalUrl(url);
	}

	@Override
	public void setDatabaseName(String databaseName) {
		_xaDelegate.getProvider().debug(null, "setDatabaseName", this, databaseName);
		super.setDatabaseName(databaseName);
	}

	@Override
	public void setServerName(String serverName) {
		// As in setURL, the delegate may replace the server name before the parent stores it,
		// while database name and port are passed through unchanged.
		serverName = _xaDelegate.configureDataSourceFromProperty(serverName, this);
		_xaDelegate.getProvider().debug(null, "setServerName", this, serverName);
		super.setServerName(serverName);
	}

	@Override
	public void setPortNumber(int port) {
		_xaDelegate.getProvider().debug(null, "setPortNumber", this, port);
		super.setPortNumber(port);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Reports that nothing is wrapped, and unwrap returns null whatever class is asked for.
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		_xaDelegate.getProvider().debug(null, "unwrap", this);
		return null;
	}

	public void setConnectionProperties(Properties props) throws SQLException {
		// Unlike the other setters, this one has no debug call and sends the properties only to
		// the delegate, never to the parent.
		_xaDelegate.setConnectionProperties(props);
	}

	@Override
	public void setUser(String user) {
		// The parent's user is updated only in pass-through mode, but the value is always recorded
		// in username for the delegate.
		if (_invokeSuper.get() != null && _invokeSuper.get())
			super.setUser(user);
		_xaDelegate.getProvider().debug(null, "setUser", this, user);
		username = user;
	}

	@Override
	public void setPassword(String password) {
		if (_invokeSuper.get() != null && _invokeSuper.get())
			super.setPassword(password);
		// Only whether a password is present is logged; its value is masked.
		_xaDelegate.getProvider().debug(null, "setPassword", this, password == null ? null : "******");
		this.password = password;
	}

	@Override
	public void setVirtualizeMode(String virtMode) {
		// Mode, logging, server and group settings are stored by the delegate only; none of them
		// reach the parent driver.
		_xaDelegate.setVirtualizeMode(virtMode);
	}

	@Override
	public String getVirtualizeMode() {
		return _xaDelegate.getVirtualizeMode();
	}

	@Override
	public void setLogDestinationType(String destType) {
		_xaDelegate.setLogDestinationType(destType);
	}

	@Override
	public String getLogDestinationType() {
		return _xaDelegate.getLogDestinationType();
	}

	@Override
	public void setLogFilePath(String filePath) {
		_xaDelegate.setLogFilePath(filePath);
	}

	@Override
	public String getLogFilePath() {
		return _xaDelegate.getLogFilePath();
	}

	@Override
	public void setLogLevel(int level) {
		_xaDelegate.setLogLevel(level);
	}

	@Override
	public int getLogLevel() {
		return _xaDelegate.getLogLevel();
	}

	@Override
	public void setVirtualizeServerUrl(String url) {
		_xaDelegate.setVirtualizeServerUrl(url);
	}

	@Override
	public void setVirtualizeServerPath(String path) {
		_xaDelegate.setVirtualizeServerPath(path);
	}

	@Override
	public String getVirtualizeServerPath() {
		return _xaDelegate.getVirtualizeServerPath();
	}

	@Override
	public String getVirtualizeServerUrl() {
		return _xaDelegate.getVirtualizeServerUrl();
	}

	@Override
	public IConfigurationProvider getProvider() {
		return _xaDelegate.getProvider();
	}

	@Override
	public void setVirtualizeGroupId(String id) {
		_xaDelegate.setVirtualizeGroupId(id);
	}

	@Override
	public String getVirtualizeGroupId() {
		return _xaDelegate.getVirtualizeGroupId();
	}

	@Override
	public Connection getConnectionSuper() throws SQLException {
		// With the flag set, any overridden method the parent calls on this object during
		// super.getConnection also goes to the parent; the finally block clears the flag even when
		// connecting throws, so later calls on this thread return to the delegate.
		_invokeSuper.set(true);
		try {
			return super.getConnection();
		} finally {
			_invokeSuper.set(false);
		}
	}

	@Override
	public Connection getConnectionSuper(String username, String password) throws SQLException {
		_invokeSuper.set(true);
		try {
			return super.getConnection(username, password);
		} finally {
			_invokeSuper.set(false);
		}
	}

	@Override
	public XAConnection getXAConnectionSuper() throws SQLException {
		_invokeSuper.set(true);
		try {
			return super.getXAConnection();
		} finally {
			_invokeSuper.set(false);
		}
	}

	@Override
	public XAConnection getXAConnectionSuper(String username, String password) throws SQLException {
		// As in getConnectionSuper, the flag covers any calls the parent makes into the overridden
		// methods during this call, and it is cleared even if an exception is thrown.
		_invokeSuper.set(true);
		try {
			return super.getXAConnection(username, password);
		} finally {
			_invokeSuper.set(false);
		}
	}

	@Override
	public PrintWriter getLogWriterSuper() throws SQLException {
		_invokeSuper.set(true);
		try {
			return super.getLogWriter();
		} finally {
			_invokeSuper.set(false);
		}
	}

	@Override
	public void setLogWriterSuper(PrintWriter writer) throws SQLException {
		_invokeSuper.set(true);
		try {
			super.setLogWriter(writer);
		} finally {
			_invokeSuper.set(false);
		}
	}

	@Override
	public void setLoginTimeoutSuper(int timeout) throws SQLException {
		_invokeSuper.set(true);
		try {
			super.setLoginTimeout(timeout);
		} finally {
			_invokeSuper.set(false);
		}
	}

	@Override
	public int getLoginTimeoutSuper() throws SQLException {
		_invokeSuper.set(true);
		try {
			return super.getLoginTimeout();
		} finally {
			_invokeSuper.set(false);
		}
	}

	@Override
	public Reference getReferenceSuper() throws NamingException {
		_invokeSuper.set(true);
		try {
			return super.getReference();
		} finally {
			_invokeSuper.set(false);
		}
	}

	@Override
	public String getOriginalUrl() {
		return "jdbc:postgresql://" + getServerName() + ":" + getPortNumber() + "/" + getDatabaseName();
	}

}
