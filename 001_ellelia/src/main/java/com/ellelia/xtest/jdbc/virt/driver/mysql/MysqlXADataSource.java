/*
 * Replaces the MySQL driver's XA data source with one that hands connection, XA connection,
 * reference, log writer and login timeout requests to an XADataSourceDelegate. The virtualize and
 * log settings are also kept in that delegate. The *Super methods reach the MySQL parent
 * implementations directly and skip the delegate. A per-thread flag is raised only while
 * getXAConnectionSuper runs. While it is up, plain getConnection calls on that thread go to the
 * parent instead of the delegate. setURL passes the URL through the delegate's configuration
 * before the parent stores it, and records a masked copy as the original URL.
 */
package com.ellelia.xtest.jdbc.virt.driver.mysql;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IParasoftDataSource;
import com.ellelia.xtest.jdbc.virt.delegate.IDataSourceOverride;
import com.ellelia.xtest.jdbc.virt.delegate.IReferenceableOverride;
import com.ellelia.xtest.jdbc.virt.delegate.IXADataSourceOverride;
import com.ellelia.xtest.jdbc.virt.delegate.XADataSourceDelegate;
import com.ellelia.xtest.jdbc.virt.driver.DriverUrlUtil;
import com.ellelia.xtest.jdbc.virt.driver.IDbUrlSource;
import com.ellelia.xtest.jdbc.virt.proxy.JDBCProxyDriverManagerConst;
import com.ellelia.xtest.jdbc.virt.proxy.ProxyDriverManager;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.sql.XAConnection;

public class MysqlXADataSource extends com.mysql.jdbc.jdbc2.optional.MysqlXADataSource implements IXADataSourceOverride, IDataSourceOverride, IReferenceableOverride, JDBCProxyDriverManagerConst, IParasoftDataSource, IDbUrlSource {
  
  /**
   * Built once in the constructor. It serves the overridden JDBC methods and holds the virtualize
   * and log settings.
   */
  private XADataSourceDelegate _xaDelegate;
  // true while a *Super call runs, so nested connection requests go straight to the MySQL implementation
  private ThreadLocal<Boolean> _super = new ThreadLocal<Boolean>();
  
  /**
   * The delegate is built from the provider and this object, and the provider is then reached
   * through it. That means the steps must run in this order. The flag is set only for the thread
   * that runs the constructor.
   */
  public MysqlXADataSource() throws SQLException { 
    _super.set(false);
    IConfigurationProvider provider = ProxyDriverManager.createConfiguration();
    _xaDelegate = new XADataSourceDelegate(provider, this);
    _xaDelegate.getProvider().debug("Parasoft JDBC Proxy Driver for MySQL", "MysqlXADataSource", this);
    _xaDelegate.getProvider().setParasoftDataSource(this);
  }
  
  @Override
  public Reference getReference() throws NamingException {
    return _xaDelegate.getReference();
  }

  @Override
  public Connection getConnection() throws SQLException {
    // A thread other than the constructing one starts with a null value. Boolean.TRUE.equals(null)
    // is false, so that thread still goes to the delegate until a *Super call on it raises the
    // flag.
    if (Boolean.TRUE.equals(_super.get())) {
      return super.getConnection();
    }
    return _xaDelegate.getConnection();
  }

  @Override
  public Connection getConnection(String username, String password) throws SQLException {
    if (Boolean.TRUE.equals(_super.get())) {
      return super.getConnection(username, password);
    }
    return _xaDelegate.getConnection(username, password);
  }

  @Override
  public XAConnection getXAConnection() throws SQLException {
    // XA connections are served by the delegate in both overloads. In this class, the parent's XA
    // path is called only from getXAConnectionSuper.
    return _xaDelegate.getXAConnection();
  }

  @Override
  public XAConnection getXAConnection(String user, String password) throws SQLException {
    return _xaDelegate.getXAConnection(user, password);
  }

  @Override
  public PrintWriter getLogWriter() {
    // This override declares no checked exception, so a failure in the delegate is logged through
    // the provider and null is returned.
    try {
      return _xaDelegate.getLogWriter();
    }
    catch (SQLException e) {
      _xaDelegate.getProvider().error("SQLException was thrown on getLogWriter from XADataSourceDelegate: " + e.getMessage(), e);
    }
    return null;
  }

  @Override
  public void setLogWriter(PrintWriter out) {
    try {
      _xaDelegate.setLogWriter(out);
    }
    catch (SQLException e) {
      _xaDelegate.getProvider().error("SQLException was thrown on setLogWriter from XADataSourceDelegate: " + e.getMessage(), e);
    }
  }

  @Override
  public void setLoginTimeout(int seconds) {
    // Logged before delegating, so the requested value is recorded even when the delegate then
    // fails.
    _xaDelegate.getProvider().debug(null, "setLoginTimeout0", this, seconds);
    try {
      _xaDelegate.setLoginTimeout(seconds);
    }
    catch (SQLException e) {
      _xaDelegate.getProvider().error("SQLException was thrown on setLoginTimeout from XADataSourceDelegate: " + e.getMessage(), e);
    }    
  }

  @Override
  public int getLoginTimeout() {
    try {
      return _xaDelegate.getLoginTimeout();
    }
    catch (SQLException e) {
      _xaDelegate.getProvider().error("SQLException was thrown on getLoginTimeout from XADataSourceDelegate: " + e.getMessage(), e);
    }
    // Reached only when the delegate threw, after the error was logged.
    return 0;
  }

  @Override
  public void setURL(String url) {
    // The delegate may replace the caller's URL from its property configuration. The parent stores
    // the returned value, not the argument.
    url = _xaDelegate.configureDataSourceFromProperty(url, this);
    // Only the masked form is written to the debug log and kept as the original URL; the parent
    // receives the unmasked one.
    String maskedUrl = DriverUrlUtil.maskUrl(url);
    _xaDelegate.getProvider().debug(null, "setURL", this, maskedUrl);
    
    super.setURL(url);
    // This runs after the parent has accepted the URL, so an exception from super.setURL leaves
    // the previously recorded original URL unchanged.
    _xaDelegate.getProvider().setOriginalUrl(maskedUrl);
  }
  
  public boolean isWrapperFor(Class<?> clazz) throws SQLException {
    return false;
  }

  public <T> T unwrap(Class<T> clazz) throws SQLException {
    return null;
  }

  /**
   * These virtualize and log bean properties are stored in the delegate, not in the MySQL parent,
   * and each getter returns the delegate's value.
   */
  public void setVirtualizeServerUrl(String url) {
    _xaDelegate.setVirtualizeServerUrl(url);
  }

  public String getVirtualizeServerUrl() {
    return _xaDelegate.getVirtualizeServerUrl();
  }

  public void setVirtualizeServerPath(String servPath) {
    _xaDelegate.setVirtualizeServerPath(servPath);
  }

  public String getVirtualizeServerPath() {
    return _xaDelegate.getVirtualizeServerPath();
  }

  public void setVirtualizeGroupId(String groupId) {
    _xaDelegate.setVirtualizeGroupId(groupId);
  }

  public String getVirtualizeGroupId() {
    return _xaDelegate.getVirtualizeGroupId();
  }

  public void setVirtualizeMode(String virtMode) {
    _xaDelegate.setVirtualizeMode(virtMode);
  }

  public String getVirtualizeMode() {
    return _xaDelegate.getVirtualizeMode();
  }

  public void setLogDestinationType(String logDestType) {
    _xaDelegate.setLogDestinationType(logDestType);
  }

  public String getLogDestinationType() {
    return _xaDelegate.getLogDestinationType();
  }

  public void setLogFilePath(String logFilePath) {
    _xaDelegate.setLogFilePath(logFilePath);
  }

  public String getLogFilePath() {
    return _xaDelegate.getLogFilePath();
  }

  public void setLogLevel(int logLev) {
    _xaDelegate.setLogLevel(logLev);
  }

  public int getLogLevel() {
    return _xaDelegate.getLogLevel();
  }
  
  public IConfigurationProvider getProvider() {
    return _xaDelegate.getProvider();
  }
  
  public String getOriginalUrl() {
    // Derived by DriverUrlUtil from this data source rather than read back from the provider.
    return DriverUrlUtil.getOriginalUrl(this);
  }
  
  public XAConnection getXAConnectionSuper() throws SQLException {
    // The flag is raised before the parent builds the XA connection. Any getConnection call made
    // on this thread during that time then reaches the parent rather than going back through the
    // delegate. The finally block clears the flag even when the parent throws; otherwise later
    // getConnection calls on this thread would keep skipping the delegate.
    _super.set(true);
    try {
      return super.getXAConnection();
    }
    finally {
      _super.set(false);
    }
  }

  /**
   * Same flag handling as the no-argument form, with the credentials passed unchanged to the
   * parent.
   */
  public XAConnection getXAConnectionSuper(String user, String password) throws SQLException {
    _super.set(true);
    try {
      return super.getXAConnection(user, password);
    }
    finally {
      _super.set(false);
    }
  }
  
  /**
   * These remaining *Super methods call the parent directly without touching the flag, and let the
   * parent's exceptions reach the caller.
   */
  public PrintWriter getLogWriterSuper()  throws SQLException {
    return super.getLogWriter();
  }

  public void setLogWriterSuper(PrintWriter out) throws SQLException {
    super.setLogWriter(out);
  }

  public void setLoginTimeoutSuper(int seconds) throws SQLException{
    super.setLoginTimeout(seconds);
  }

  public int getLoginTimeoutSuper() throws SQLException {
    return super.getLoginTimeout();
  }

  public Reference getReferenceSuper() throws NamingException {
    return super.getReference();
  }

  public Connection getConnectionSuper() throws SQLException {
    return super.getConnection();
  }

  public Connection getConnectionSuper(String username, String password) throws SQLException {
    return super.getConnection(username, password);
  }

  public String getJDBC() {
    // URL prefix reported for this MySQL data source through IDbUrlSource.
    return "jdbc:mysql://";
  }

  /**
   * The driver this class extends has no parent logger.
   */
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException("Not supported");
  }
}
