/*
 * Wraps MySQL's connection-pool data source so that connection, pooled-connection, reference,
 * log-writer and login-timeout calls route through a ConnectionPoolDataSourceDelegate, with the
 * virtualize and logging settings kept on that delegate. A per-thread flag lets
 * getPooledConnectionSuper run the superclass's pooled-connection code while any getConnection
 * call made on this object from the same thread goes straight to the superclass instead of back
 * into the delegate. The log-writer, login-timeout and reference overrides declare no checked
 * exceptions, so delegate failures are logged through the provider and replaced with null or 0.
 * URLs are masked with DriverUrlUtil before they are logged or stored as the original URL.
 */
package com.ellelia.xtest.jdbc.virt.driver.mysql;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IParasoftDataSource;
import com.ellelia.xtest.jdbc.virt.delegate.ConnectionPoolDataSourceDelegate;
import com.ellelia.xtest.jdbc.virt.delegate.IConnectionPoolDataSourceOverride;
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
import javax.sql.PooledConnection;

public class MysqlConnectionPoolDataSource extends com.mysql.jdbc.jdbc2.optional.MysqlConnectionPoolDataSource implements IConnectionPoolDataSourceOverride, IReferenceableOverride, IDataSourceOverride, Serializable, IParasoftDataSource, IDbUrlSource {

	/**
	 * A per-thread switch read by both getConnection overrides. It is true only while a
	 * getPooledConnectionSuper call is running on that thread, and a null value counts as false in
	 * the Boolean.TRUE.equals checks.
	 */
	private ThreadLocal<Boolean> _super = new ThreadLocal<Boolean>();
	private ConnectionPoolDataSourceDelegate _delegate;

	public MysqlConnectionPoolDataSource() {
		super();	
		_super.set(false);
		IConfigurationProvider configuration = ProxyDriverManager.createConfiguration(); 
		// The delegate receives this object, so it can reach the *Super methods below. Nearly
		// every other method dereferences it.
		_delegate = new ConnectionPoolDataSourceDelegate(configuration, this);
		_delegate.getProvider().debug( "Parasoft JDBC Proxy Driver for MySQL", "MyqlConnectionPoolDataSource", this);
		_delegate.getProvider().setParasoftDataSource(this);
	}
  
  @Override
  public PooledConnection getPooledConnection() throws SQLException {
    return this._delegate.getPooledConnection();
  }

  @Override
  public PooledConnection getPooledConnection(String user, String password) throws SQLException {
    return this._delegate.getPooledConnection(user, password);
  }

  @Override
  public Connection getConnection() throws SQLException {
    // the flag is unset on threads other than the constructing one
    return Boolean.TRUE.equals(_super.get()) ? super.getConnection() : this._delegate.getConnection();
  }

  @Override
  public Connection getConnection(String username, String password) throws SQLException {
    // Uses the same dispatch as the no-argument form. For example, during
    // getPooledConnectionSuper("u", "p"), any call to getConnection("u", "p") on this object from
    // that thread reaches super.getConnection instead of the delegate.
    return Boolean.TRUE.equals(_super.get()) ? super.getConnection(username, password) : this._delegate.getConnection(username, password);
  }

  @Override
  public PrintWriter getLogWriter(){
  	// This override has no throws clause, so a SQLException from the delegate is logged through
  	// the provider. The caller then gets null, which looks the same as no writer being set.
  	try {
  		return this._delegate.getLogWriter();
  	} catch(SQLException e) {
  		_delegate.getProvider().error("SQLException was thrown on getLogWriter from ConnectionPoolDataSourceDelegate: " + e.getMessage(), e);
  	}
  	return null;
  }

  @Override
  public void setLogWriter(PrintWriter out){
  	try {
  		this._delegate.setLogWriter(out);
  	} catch(SQLException e) {
  		_delegate.getProvider().error("SQLException was thrown on setLogWriter from ConnectionPoolDataSourceDelegate: " + e.getMessage(), e);
  	}
  }

  @Override
  public void setLoginTimeout(int seconds){
  	// The requested value is logged before delegating, so it is recorded even if the delegate then
  	// fails.
  	_delegate.getProvider().debug(null, "setLoginTimeout0", this, seconds);
  	try {
  		this._delegate.setLoginTimeout(seconds);
  	} catch(SQLException e) {
  		_delegate.getProvider().error("SQLException was thrown on setLoginTimeout from ConnectionPoolDataSourceDelegate: " + e.getMessage(), e);
  	}
  }
  
  @Override
  public int getLoginTimeout(){
  	try {
  		return this._delegate.getLoginTimeout();
  	} catch(SQLException e) {
  		_delegate.getProvider().error("SQLException was thrown on getLoginTimeout from ConnectionPoolDataSourceDelegate: " + e.getMessage(), e);
  	}
  	// A failure yields 0, the value JDBC uses for the default timeout, so callers cannot tell the
  	// two cases apart.
  	return 0;
  }

  @Override
  public Reference getReference() {
    try {
      return this._delegate.getReference();
    } catch (NamingException e) {
    	_delegate.getProvider().error("NamingException was thrown on getReference from ConnectionPoolDataSourceDelegate: " + e.getMessage(), e);
    }
    // On NamingException the caller gets null instead of an exception.
    return null;
  }

  public PooledConnection getPooledConnectionSuper() throws SQLException {
  	// Setting the flag before the call and clearing it in finally limits the getConnection
  	// redirect to this call on this thread, even if the superclass throws.
  	_super.set(true);
  	try {
  		return super.getPooledConnection();
  	} finally {
  		_super.set(false);
  	}
  }

  public PooledConnection getPooledConnectionSuper(String username, String password) throws SQLException {
  	_super.set(true);
  	try {
  		return super.getPooledConnection(username, password);
  	} finally {
  		_super.set(false);
  	}
  }

  /**
   * Unlike the pooled-connection variants, these *Super methods leave the flag alone. They call
   * the superclass directly and skip the delegating overrides.
   */
  public Reference getReferenceSuper() throws NamingException {
    return super.getReference();
  }

  public Connection getConnectionSuper() throws SQLException {
    return super.getConnection();
  }

  public Connection getConnectionSuper(String username, String password) throws SQLException {
    return super.getConnection(username, password);
  }


  public PrintWriter getLogWriterSuper() throws SQLException {
    return super.getLogWriter();
  }

  public void setLogWriterSuper(PrintWriter writer) throws SQLException {
    super.setLogWriter(writer);
  }

  public void setLoginTimeoutSuper(int timeout) throws SQLException {
    super.setLoginTimeout(timeout);
  }

  public int getLoginTimeoutSuper() throws SQLException {
    return super.getLoginTimeout();
  }

  @Override
  public void setURL(String url) {
  	url = _delegate.configureDataSourceFromProperty(url, this);
    // The masked form goes to both the debug log and the stored original URL, while the superclass
    // still receives the unmasked value.
    String logParam = DriverUrlUtil.maskUrl(url);
    _delegate.getProvider().debug( null, "setURL", this, logParam);
    super.setURL(url);
    _delegate.getProvider().setOriginalUrl(logParam);
  }

  /**
   * These settings live only on the delegate; the superclass never sees them.
   */
  public void setVirtualizeMode(String virtMode)
  {
    _delegate.setVirtualizeMode(virtMode);
  }

  public String getVirtualizeMode()
  {
    return _delegate.getVirtualizeMode();
  }

  public void setLogDestinationType(String destType)
  {
    _delegate.setLogDestinationType(destType);
    
  }
  
  public String getLogDestinationType()
  {
    return _delegate.getLogDestinationType();
  }

  public void setLogFilePath(String filePath)
  {
    _delegate.setLogFilePath(filePath);
  }

  public String getLogFilePath()
  {
    return _delegate.getLogFilePath();
  }

  public void setLogLevel(int level)
  {
    _delegate.setLogLevel(level);
  }

  public int getLogLevel()
  {
    return _delegate.getLogLevel();
  }

  public void setVirtualizeServerUrl(String url)
  {
    _delegate.setVirtualizeServerUrl(url);
  }
  
  public String getVirtualizeServerUrl() {
    return _delegate.getVirtualizeServerUrl();
  }

  public void setVirtualizeServerPath(String path)
  {
    _delegate.setVirtualizeServerPath(path);
  }

  public String getVirtualizeServerPath()
  {
    return _delegate.getVirtualizeServerPath();
  }

  public void setVirtualizeGroupId(String id)
  {
    _delegate.setVirtualizeGroupId(id);
    
  }

  public String getVirtualizeGroupId()
  {
    return _delegate.getVirtualizeGroupId();
  }
  
  public IConfigurationProvider getProvider()
  {
    return _delegate.getProvider();
  }
  
  public String getOriginalUrl()
  {
    // Recomputed by DriverUrlUtil from this object on every call, independently of the value
    // setURL stores on the provider.
    return DriverUrlUtil.getOriginalUrl(this);
  }

  /**
   * Reports no wrapped interface for any class, and unwrap returns null for any type.
   */
  public boolean isWrapperFor(Class<?> clazz) throws SQLException {
    return false;
  }

  public <T> T unwrap(Class<T> clazz) throws SQLException
  {
    return null;
  }

	/**
	 * A fixed scheme prefix for MySQL URLs that does not depend on any configured host, port or
	 * database.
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
}
