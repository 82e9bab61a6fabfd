/*
 * Wraps the DB2 JCC XA data source so that connection, reference, log-writer and login-timeout
 * calls go through an XA delegate or a pool delegate that share one configuration provider, while
 * plain property setters still reach the DB2 superclass. Each overridden entry point first checks
 * a per-thread flag. The flag is raised only by the matching *Super method, and while it is raised
 * the override calls the DB2 implementation directly instead of a delegate. User and password are
 * kept in fields and used by the no-argument connection methods. Virtualization and logging
 * settings are forwarded to the XA delegate.
 */
package com.ellelia.xtest.jdbc.virt.driver.db2;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IParasoftDataSource;
import com.ellelia.xtest.jdbc.virt.delegate.ConnectionPoolDataSourceDelegate;
import com.ellelia.xtest.jdbc.virt.delegate.IConnectionPoolDataSourceOverride;
import com.ellelia.xtest.jdbc.virt.delegate.IReferenceableOverride;
import com.ellelia.xtest.jdbc.virt.delegate.IXADataSourceOverride;
import com.ellelia.xtest.jdbc.virt.delegate.XADataSourceDelegate;
import com.ellelia.xtest.jdbc.virt.proxy.JDBCProxyDriverManagerConst;
import com.ellelia.xtest.jdbc.virt.proxy.ProxyDriverManager;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;

public class DB2XADataSource extends com.ibm.db2.jcc.DB2XADataSource implements IXADataSourceOverride, IConnectionPoolDataSourceOverride, IReferenceableOverride, JDBCProxyDriverManagerConst, IParasoftDataSource {

  private static final long serialVersionUID = 6533294471667458299L;

  /**
   * Both delegates are built with the same provider and with this object as the data source they
   * wrap; the provider used for debug and error logging is always taken from the XA delegate.
   */
  private XADataSourceDelegate _xaDelegate;
  private ConnectionPoolDataSourceDelegate _poolDelegate;

  /**
   * Keeps track of whether super() methods are invoked from within the proxy methods or from outside, so that the
   * overridden methods know whether to call <code>super()</code> or the delegate.
   */
  private ThreadLocal<Boolean> _invokeSuper = new ThreadLocal<Boolean>();
  /**
   * Set by setUser and setPassword and read by the no-argument getXAConnection and
   * getPooledConnection; both stay null until a setter is called.
   */
  private String username = null;
  private String password = null;

  public DB2XADataSource() throws SQLException {
    // One configuration is created per instance and shared by both delegates, so settings made
    // through either one refer to the same provider.
    IConfigurationProvider provider = ProxyDriverManager.createConfiguration();
    _xaDelegate = new XADataSourceDelegate(provider, this);
    _poolDelegate = new ConnectionPoolDataSourceDelegate(provider, this);
    _xaDelegate.getProvider().debug("Parasoft JDBC Proxy Driver for DB2 JCC", "DB2XADataSource", this);
    // Registers this instance with the shared provider, which then holds a reference back to this
    // data source.
    _xaDelegate.getProvider().setParasoftDataSource(this);
  }

  @Override
  public PooledConnection getPooledConnection() throws SQLException {
    // The flag is null on any thread that has never called a *Super method, so it is checked for
    // null before unboxing to avoid a NullPointerException.
    if ((_invokeSuper.get() != null) && _invokeSuper.get()) {
      return super.getPooledConnection();
    }
    // When a user was set, for example setUser("app") and setPassword("pw"), the pool delegate
    // receives ("app", "pw"); otherwise its no-argument form is used.
    if (username != null) {
      return _poolDelegate.getPooledConnection(username, password);
    }
    return _poolDelegate.getPooledConnection();
  }

  @Override
  public PooledConnection getPooledConnection(String user, String password) throws SQLException {
    if ((_invokeSuper.get() != null) && _invokeSuper.get()) {
      return super.getPooledConnection(user, password);
    }
    return _poolDelegate.getPooledConnection(user, password);
  }

  @Override
  public Reference getReference() throws NamingException {
    if ((_invokeSuper.get() != null) && _invokeSuper.get()) {
      return super.getReference();
    }
    return _xaDelegate.getReference();
  }

  @Override
  public XAConnection getXAConnection() throws SQLException {
    if ((_invokeSuper.get() != null) && _invokeSuper.get()) {
      return super.getXAConnection();
    }
    // Unlike getPooledConnection, this always uses the two-argument delegate call, passing the
    // stored fields even when both are still null.
    return _xaDelegate.getXAConnection(username, password);
  }

  @Override
  public XAConnection getXAConnection(String user, String password) throws SQLException {
    if ((_invokeSuper.get() != null) && _invokeSuper.get()) {
      return super.getXAConnection(user, password);
    }
    return _xaDelegate.getXAConnection(user, password);
  }

  @Override
  public PrintWriter getLogWriter() {
    if ((_invokeSuper.get() != null) && _invokeSuper.get()) {
      return super.getLogWriter();
    }
    // This override declares no SQLException, so a delegate failure is logged through the provider
    // and the method returns null.
    try {
      return _xaDelegate.getLogWriter();
    } catch (SQLException e) {
      _xaDelegate.getProvider().error("SQLException was thrown on getLogWriter from XADataSourceDelegate: " + e.getMessage(), e);
    }
    return null;
  }

  @Override
  public void setLogWriter(PrintWriter out) {
    if ((_invokeSuper.get() != null) && _invokeSuper.get()) {
      super.setLogWriter(out);
      return;
    }
    try {
      _xaDelegate.setLogWriter(out);
    } catch (SQLException e) {
      _xaDelegate.getProvider().error("SQLException was thrown on setLogWriter from XADataSourceDelegate: " + e.getMessage(), e);
    }
  }

  @Override
  public void setLoginTimeout(int seconds) {
    if ((_invokeSuper.get() != null) && _invokeSuper.get()) {
      super.setLoginTimeout(seconds);
      return;
    }
    // Logged before the delegate call, so the requested value shows up in the debug output even if
    // the delegate then fails.
    _xaDelegate.getProvider().debug(null, "setLoginTimeout0", this, seconds);
    try {
      _xaDelegate.setLoginTimeout(seconds);
    } catch (SQLException e) {
      _xaDelegate.getProvider().error("SQLException was thrown on setLoginTimeout from XADataSourceDelegate: " + e.getMessage(), e);
    }
  }

  @Override
  public int getLoginTimeout() {
    if ((_invokeSuper.get() != null) && _invokeSuper.get()) {
      return super.getLoginTimeout();
    }
    try {
      return _xaDelegate.getLoginTimeout();
    } catch (SQLException e) {
      _xaDelegate.getProvider().error("SQLException was thrown on getLoginTimeout from XADataSourceDelegate: " + e.getMessage(), e);
    }
    // Reached only after a logged delegate failure; the caller sees 0 rather than an exception.
    return 0;
  }

  /**
   * Removes the virtualization settings from the 'url' property.
   * 
   * @param url - the url this datasource connects to
   */
  public void setURL(String url) {
    // The delegate strips virtualization settings from the URL and configures this data source
    // from them; the value it returns is recorded as the original URL on the provider.
    url = _xaDelegate.configureDataSourceFromProperty(url, this);
    _xaDelegate.getProvider().debug(null, "setURL", this, url);
    _xaDelegate.getProvider().setOriginalUrl(url);
  }

  @Override
  public void setDataSourceName(String dataSourceName) {
    _xaDelegate.getProvider().debug(null, "setDataSourceName", this, dataSourceName);
    super.setDataSourceName(dataSourceName);
  }

  @Override
  public void setDatabaseName(String databaseName) {
    _xaDelegate.getProvider().debug(null, "setDatabaseName", this, databaseName);
    super.setDatabaseName(databaseName);
  }

  /**
   * Removes the virtualization settings from the 'serverName' property.
   * 
   * @param serverName - serverName is the hostname or IP address of the database server
   */
  @Override
  public void setServerName(String serverName) {
    // The server name is cleaned the same way as the URL before it is passed to the DB2
    // superclass, so DB2 never receives the virtualization settings.
    serverName = _xaDelegate.configureDataSourceFromProperty(serverName, this);
    _xaDelegate.getProvider().debug(null, "setServerName", this, serverName);
    super.setServerName(serverName);
  }

  @Override
  public void setPortNumber(int port) {
    _xaDelegate.getProvider().debug(null, "setPortNumber", this, port);
    super.setPortNumber(port);
  }

  public boolean isWrapperFor(Class<?> arg0) throws SQLException {
    return false;
  }

  public <T> T unwrap(Class<T> arg0) throws SQLException {
    return null;
  }

  /**
   * Connection properties go to the XA delegate rather than to the DB2 superclass.
   */
  public void setConnectionProperties(Properties prop) throws SQLException {
    _xaDelegate.setConnectionProperties(prop);
  }

  @Override
  public void setUser(String user) {
    if ((_invokeSuper.get() != null) && _invokeSuper.get()) {
      super.setUser(user);
    }
    _xaDelegate.getProvider().debug(null, "setUser", this, user);
    // The value is kept locally in every case, so later delegate connection calls can use it.
    this.username = user;
  }

  @Override
  public void setPassword(String password) {
    if ((_invokeSuper.get() != null) && _invokeSuper.get()) {
      super.setPassword(password);
    }
    // A non-null password appears in the debug log only as a fixed mask; null is logged as null.
    _xaDelegate.getProvider().debug(null, "setPassword", this, (password == null) ? null : "******");
    this.password = password;
  }

  public void setVirtualizeMode(String virtMode) {
    _xaDelegate.setVirtualizeMode(virtMode);
  }

  public String getVirtualizeMode() {
    return _xaDelegate.getVirtualizeMode();
  }

  public void setLogDestinationType(String destType) {
    _xaDelegate.setLogDestinationType(destType);
  }

  public String getLogDestinationType() {
    return _xaDelegate.getLogDestinationType();
  }

  public void setLogFilePath(String filePath) {
    _xaDelegate.setLogFilePath(filePath);
  }

  public String getLogFilePath() {
    return _xaDelegate.getLogFilePath();
  }

  public void setLogLevel(int level) {
    _xaDelegate.setLogLevel(level);
  }

  public int getLogLevel() {
    return _xaDelegate.getLogLevel();
  }

  public void setVirtualizeServerUrl(String url) {
    _xaDelegate.setVirtualizeServerUrl(url);
  }

  public void setVirtualizeServerPath(String path) {
    _xaDelegate.setVirtualizeServerPath(path);
  }

  public String getVirtualizeServerPath() {
    return _xaDelegate.getVirtualizeServerPath();
  }

  public String getVirtualizeServerUrl() {
    return _xaDelegate.getVirtualizeServerUrl();
  }

  public IConfigurationProvider getProvider() {
    return _xaDelegate.getProvider();
  }

  public void setVirtualizeGroupId(String id) {
    _xaDelegate.setVirtualizeGroupId(id);
  }

  public String getVirtualizeGroupId() {
    return _xaDelegate.getVirtualizeGroupId();
  }

  /*------------------------------------------------------------------------------------------------------------------
                                             INVOKE SUPER-CLASS METHODS
  ------------------------------------------------------------------------------------------------------------------*/

  public XAConnection getXAConnectionSuper() throws SQLException {
    // Each *Super method raises the flag for the current thread, calls the DB2 implementation, and
    // lowers the flag. While the flag is up, any call that re-enters this object's overrides on
    // the same thread takes the super branch instead of reaching a delegate.
    _invokeSuper.set(true);
    try {
      return super.getXAConnection();
    } finally {
      // Resetting in finally keeps the flag from staying raised on this thread when the DB2 call
      // throws.
      _invokeSuper.set(false);
    }
  }

  public XAConnection getXAConnectionSuper(String username, String password) throws SQLException {
    _invokeSuper.set(true);
    try {
      return super.getXAConnection(username, password);
    } finally {
      _invokeSuper.set(false);
    }
  }

  public PrintWriter getLogWriterSuper() throws SQLException {
    _invokeSuper.set(true);
    try {
      return super.getLogWriter();
    } finally {
      _invokeSuper.set(false);
    }
  }

  public void setLogWriterSuper(PrintWriter writer) throws SQLException {
    _invokeSuper.set(true);
    try {
      super.setLogWriter(writer);
    } finally {
      _invokeSuper.set(false);
    }
  }

  public void setLoginTimeoutSuper(int timeout) throws SQLException {
    _invokeSuper.set(true);
    try {
      super.setLoginTimeout(timeout);
    } finally {
      _invokeSuper.set(false);
    }
  }

  public int getLoginTimeoutSuper() throws SQLException {
    _invokeSuper.set(true);
    try {
      return super.getLoginTimeout();
    } finally {
      _invokeSuper.set(false);
    }
  }

  public PooledConnection getPooledConnectionSuper() throws SQLException {
    _invokeSuper.set(true);
    try {
      return super.getPooledConnection();
    } finally {
      _invokeSuper.set(false);
    }
  }

  public PooledConnection getPooledConnectionSuper(String username, String password) throws SQLException {
    _invokeSuper.set(true);
    try {
      return super.getPooledConnection(username, password);
    } finally {
      _invokeSuper.set(false);
    }
  }

  public Reference getReferenceSuper() throws NamingException {
    _invokeSuper.set(true);
    try {
      return super.getReference();
    } finally {
      _invokeSuper.set(false);
    }
  }

  public String getOriginalUrl() {
    return new StringBuilder()
        .append("jdbc:db2")
        .append("://")
        .append(getServerName())
        .append(":")
        .append(getPortNumber())
        .append("/")
        .append(getDatabaseName())
        .toString();
  }
}
