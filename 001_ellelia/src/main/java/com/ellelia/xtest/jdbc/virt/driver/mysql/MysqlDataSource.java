/*
 * Wraps MySQL's plain data source so that connection, reference, log-writer and login-timeout
 * calls go through a DataSourceDelegate created in the constructor, with the virtualize and
 * logging settings stored on that delegate. Both URL setters, setURL and setUrl, let the delegate
 * rewrite the URL from configuration, log and record a masked copy, and pass the unmasked result
 * to the superclass. Each *Super method calls the superclass directly, giving a holder of this
 * object a route to the real driver that skips the delegating overrides. Overrides without a
 * throws clause log delegate failures through the provider and return null or 0.
 */
package com.ellelia.xtest.jdbc.virt.driver.mysql;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IParasoftDataSource;
import com.ellelia.xtest.jdbc.virt.delegate.DataSourceDelegate;
import com.ellelia.xtest.jdbc.virt.delegate.IDataSourceOverride;
import com.ellelia.xtest.jdbc.virt.delegate.IReferenceableOverride;
import com.ellelia.xtest.jdbc.virt.driver.DriverUrlUtil;
import com.ellelia.xtest.jdbc.virt.driver.IDbUrlSource;
import com.ellelia.xtest.jdbc.virt.proxy.ProxyDriverManager;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.Reference;

public class MysqlDataSource extends com.mysql.jdbc.jdbc2.optional.MysqlDataSource implements IDataSourceOverride, Serializable, IReferenceableOverride, IParasoftDataSource, IDbUrlSource {
	
	private static final long serialVersionUID = 1872227942433019149L;
	/**
	 * Assigned once in the constructor and read by every delegating override and setting accessor
	 * below.
	 */
	private DataSourceDelegate _delegate;

	public MysqlDataSource() {
		super();
		IConfigurationProvider configuration = ProxyDriverManager.createConfiguration();
		_delegate = new DataSourceDelegate(configuration, this);
		_delegate.getProvider().debug( "Parasoft JDBC Proxy Driver for Mysql", "MysqlDataSource", this);
		// The provider learns which data source it serves only after the delegate that owns it
		// exists.
		_delegate.getProvider().setParasoftDataSource(this);
	}
	
	@Override
	public void setURL(String url) {
		// Configuration comes first so the superclass receives the possibly rewritten URL. The
		// masked value goes only to the debug log and the provider.
		url = _delegate.configureDataSourceFromProperty(url, this);
    String logParam = DriverUrlUtil.maskUrl(url);
    _delegate.getProvider().debug( null, "setURL", this, logParam);
    super.setURL(url);
		_delegate.getProvider().setOriginalUrl(logParam);
	}
	
  @Override
  public void setUrl(String url) {
    // Follows the same steps as setURL, so a URL set through either superclass setter is
    // configured and masked the same way; only the debug label "setUrl" differs.
    url = _delegate.configureDataSourceFromProperty(url, this);
    String logParam = DriverUrlUtil.maskUrl(url);
    _delegate.getProvider().debug( null, "setUrl", this, logParam);
    super.setUrl(url);
    _delegate.getProvider().setOriginalUrl(logParam);
  }
	
  public String getOriginalUrl()
  {
    // Recomputed by DriverUrlUtil from this object on every call.
    return DriverUrlUtil.getOriginalUrl(this);
  }
  
  public IConfigurationProvider getProvider() {
  	return _delegate.getProvider();
  }
  
  /**
   * These settings live only on the delegate; the superclass never sees them.
   */
  public void setVirtualizeMode(String virtMode) {
    _delegate.setVirtualizeMode(virtMode);
  }

  public String getVirtualizeMode() {
    return _delegate.getVirtualizeMode();
  }

  public void setLogDestinationType(String destType) {
    _delegate.setLogDestinationType(destType); 
  }
  
  public String getLogDestinationType() {
    return _delegate.getLogDestinationType();
  }

  public void setLogFilePath(String filePath) {
    _delegate.setLogFilePath(filePath);
  }

  public String getLogFilePath() {
    return _delegate.getLogFilePath();
  }

  public void setLogLevel(int level) {
    _delegate.setLogLevel(level);
  }

  public int getLogLevel() {
    return _delegate.getLogLevel();
  }

  public void setVirtualizeServerUrl(String url) {
    _delegate.setVirtualizeServerUrl(url);
  }
  
  public String getVirtualizeServerUrl() {
    return _delegate.getVirtualizeServerUrl();
  }

  public void setVirtualizeServerPath(String path) {
    _delegate.setVirtualizeServerPath(path);
  }

  public String getVirtualizeServerPath() {
    return _delegate.getVirtualizeServerPath();
  }

  public void setVirtualizeGroupId(String id) {
    _delegate.setVirtualizeGroupId(id); 
  }

  public String getVirtualizeGroupId() {
    return _delegate.getVirtualizeGroupId();
  }
  
  /**
   * No checked exception is declared here, so a NamingException is logged through the provider and
   * the caller gets null.
   */
  public Reference getReference()
  {
    try {
      return _delegate.getReference();
    }
    catch(NamingException e)
    {
      _delegate.getProvider().error("NamingException was thrown on getReference from DataSourceDelegate: " + e.getMessage(), e);
    }
    return null;
  }
  
  public Reference getReferenceSuper() throws NamingException
  {
    return super.getReference();
  }

  /**
   * Each public accessor has a *Super twin. The public one goes through the delegate, while the
   * twin calls the superclass directly, so code already routed through the delegate can reach the
   * driver without re-entering these overrides.
   */
  public Connection getConnection() throws SQLException
  {
    return _delegate.getConnection();
  }
  
  public Connection getConnectionSuper() throws SQLException
  {
    return super.getConnection();
  }

  public Connection getConnection(String username, String password) throws SQLException
  {
    return _delegate.getConnection(username, password);
  }
  
  public Connection getConnectionSuper(String username, String password) throws SQLException
  {
    return super.getConnection(username, password);
  }

  public int getLoginTimeout() {
		try {
			return _delegate.getLoginTimeout();
		}
		catch(SQLException e)
		{
			_delegate.getProvider().error("SQLException was thrown on getLoginTimeout from DataSourceDelegate: " + e.getMessage(), e);
		}
		// Returning zero on failure matches JDBC's value for the default timeout, so a failure
		// looks like no timeout being set.
		return 0;
	}

	public int getLoginTimeoutSuper() throws SQLException {
		return super.getLoginTimeout();
	}

	public PrintWriter getLogWriter(){
		try {
			return _delegate.getLogWriter();
		}
		catch(SQLException e)
		{
			_delegate.getProvider().error("SQLException was thrown on getLogWriter from DataSourceDelegate: " + e.getMessage(), e);
		}
		// A delegate failure is logged and reported as null, which is the same result as no writer
		// being set.
		return null;
	}

	public PrintWriter getLogWriterSuper() throws SQLException {
		return super.getLogWriter();
	}

	public void setLoginTimeout(int seconds){
		// The requested value is logged first, so it is recorded even if the delegate then fails.
		_delegate.getProvider().debug(null, "setLoginTimeout0", this, seconds);
		try {
			_delegate.setLoginTimeout(seconds);
		}
		catch(SQLException e)
		{
			_delegate.getProvider().error("SQLException was thrown on setLoginTimeout from DataSourceDelegate: " + e.getMessage(), e);
		}
	}

	public void setLoginTimeoutSuper(int seconds) throws SQLException {
		super.setLoginTimeout(seconds);
	}

	public void setLogWriter(PrintWriter out){
		try {
			_delegate.setLogWriter(out);
		}
		catch(SQLException e)
		{
			_delegate.getProvider().error("SQLException was thrown on setLogWriter from DataSourceDelegate: " + e.getMessage(), e);
		}
	}

	public void setLogWriterSuper(PrintWriter out) throws SQLException {
		super.setLogWriter(out);
	}

	/**
	 * A fixed scheme prefix for MySQL URLs, independent of the configured host, port or database.
	 */
	public String getJDBC() {
		return "jdbc:mysql://";
	}

	/**
	 * The driver this class extends has no parent logger.
	 */
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("Not supported");
	}

	/**
	 * Like the other MySQL data sources, this reports that no interface is wrapped.
	 */
	public boolean isWrapperFor(Class<?> clazz) throws SQLException {
		return false;
	}

	/**
	 * Returns null for every requested type, consistent with isWrapperFor answering false.
	 */
	public <T> T unwrap(Class<T> clazz) throws SQLException {
		return null;
	}
}
