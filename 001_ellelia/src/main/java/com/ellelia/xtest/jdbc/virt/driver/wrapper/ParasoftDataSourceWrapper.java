/*
 * Wraps an existing DataSource so that its calls are served by a DataSourceDelegate created from a
 * new configuration provider, and registers the wrapper with that provider. Connection calls pass
 * straight to the delegate and their exceptions reach the caller. Log-writer and login-timeout
 * calls catch SQLException, log it through the provider, and then return null or 0 or do nothing.
 * Mode, logging, server and group settings are held by the delegate, and the URL given at
 * construction is reported as the original URL.
 */
package com.ellelia.xtest.jdbc.virt.driver.wrapper;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IParasoftDataSource;
import com.ellelia.xtest.jdbc.virt.delegate.DataSourceDelegate;
import com.ellelia.xtest.jdbc.virt.proxy.ProxyDriverManager;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class ParasoftDataSourceWrapper implements DataSource, IParasoftDataSource {

	/**
	 * The wrapped source, used only to build the delegate, which serves all later calls.
	 */
	private final DataSource _original;
	/**
	 * May be null, in which case getOriginalUrl substitutes a fixed name.
	 */
	private final String _url;
	private final DataSourceDelegate _delegate;

	public ParasoftDataSourceWrapper(DataSource original, String url) {
		_original = original;
		_url = url;

		IConfigurationProvider provider = ProxyDriverManager.createConfiguration();
		// The delegate is built around the wrapped source rather than around this wrapper.
		_delegate = new DataSourceDelegate(provider, _original);

		_delegate.getProvider().debug("Parasoft Data Soruce Wrapper", "ParasoftDataSourceWrapper", this);
		_delegate.getProvider().setParasoftDataSource(this);
	}

	@Override
	public Connection getConnection() throws SQLException {
		// Unlike the log and timeout methods, connection failures are not caught and reach the
		// caller.
		return _delegate.getConnection();
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		return _delegate.getConnection(username, password);
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		try {
			return _delegate.getLogWriter();
		} catch (SQLException e) {
			_delegate.getProvider().error(
					"SQLException was thrown on getLogWriter from DataSourceDelegate: " + e.getMessage(), e); //$NON-NLS-1$
			// A delegate failure is logged and becomes a null writer instead of being rethrown.
			return null;
		}
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		try {
			return _delegate.getLoginTimeout();
		} catch (SQLException e) {
			_delegate.getProvider().error(
					"SQLException was thrown on getLoginTimeout from DataSourceDelegate: " + e.getMessage(), e); //$NON-NLS-1$
			// After a logged failure the caller sees a timeout of 0 instead of an exception.
			return 0;
		}
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		try {
			_delegate.setLogWriter(out);
		} catch (SQLException e) {
			_delegate.getProvider().error(
					"SQLException was thrown on setLogWriter from DataSourceDelegate: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		// The requested timeout is logged before the delegate is called, so it appears even when
		// setting it fails.
		_delegate.getProvider().debug(null, "setLoginTimeout0", this, seconds);
		try {
			_delegate.setLoginTimeout(seconds);
		} catch (SQLException e) {
			_delegate.getProvider().error(
					"SQLException was thrown on setLoginTimeout from DataSourceDelegate: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	@Override
	@SuppressWarnings("nls")
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		// Always throws, whatever the wrapped source supports.
		throw new SQLFeatureNotSupportedException("Not supported");
	}

	@Override
	public String getOriginalUrl() {
		// A null URL from the constructor gives the fixed name, so callers always get a non-null
		// string.
		if (_url == null)
			return "ParasoftDataSourceWrapper";
		return _url;
	}

	@Override
	public IConfigurationProvider getProvider() {
		return _delegate.getProvider();
	}

	@Override
	public void setVirtualizeMode(String virtMode) {
		// Stored by the delegate only; the wrapped DataSource is not told.
		_delegate.setVirtualizeMode(virtMode);
	}

	@Override
	public String getVirtualizeMode() {
		return _delegate.getVirtualizeMode();
	}

	@Override
	public void setLogDestinationType(String destType) {
		_delegate.setLogDestinationType(destType);
	}

	@Override
	public String getLogDestinationType() {
		return _delegate.getLogDestinationType();
	}

	@Override
	public void setLogFilePath(String filePath) {
		_delegate.setLogFilePath(filePath);
	}

	@Override
	public String getLogFilePath() {
		return _delegate.getLogFilePath();
	}

	@Override
	public void setLogLevel(int level) {
		_delegate.setLogLevel(level);
	}

	@Override
	public int getLogLevel() {
		return _delegate.getLogLevel();
	}

	@Override
	public void setVirtualizeServerUrl(String url) {
		_delegate.setVirtualizeServerUrl(url);
	}

	@Override
	public String getVirtualizeServerUrl() {
		return _delegate.getVirtualizeServerUrl();
	}

	@Override
	public void setVirtualizeServerPath(String path) {
		_delegate.setVirtualizeServerPath(path);
	}

	@Override
	public String getVirtualizeServerPath() {
		return _delegate.getVirtualizeServerPath();
	}

	@Override
	public void setVirtualizeGroupId(String id) {
		_delegate.setVirtualizeGroupId(id);
	}

	@Override
	public String getVirtualizeGroupId() {
		return _delegate.getVirtualizeGroupId();
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Reports no wrapped interface, and unwrap returns null, even though a DataSource is held;
		// each query is logged with the requested class.
		_delegate.getProvider().debug(null, "isWrapperFor", this, iface);
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		_delegate.getProvider().debug(null, "unwrap", this, iface);
		return null;
	}

}
