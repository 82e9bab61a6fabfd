/*
 * Replaces the Oracle driver's plain data source with one that hands connection, log writer, login
 * timeout and reference calls to a DataSourceDelegate. The constructor builds that delegate from a
 * configuration provider and registers this object and an OracleVendorSpecific with the provider.
 * The *Super methods give access to the parent's own behaviour without passing through the
 * delegate. URLs and connection properties pass through the delegate before the parent stores
 * them. The virtualize and log settings are held in the delegate.
 */
package com.ellelia.xtest.jdbc.virt.driver.oracle;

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
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.Reference;

public class OracleDataSource extends oracle.jdbc.pool.OracleDataSource implements IDataSourceOverride, Serializable, IReferenceableOverride, IParasoftDataSource, IDbUrlSource {

  /**
   * Declared explicitly for this Serializable class; a different value would reject previously
   * serialized instances.
   */
  private static final long serialVersionUID = -2678299109274444099L;
  
  /**
   * Assigned once in the constructor and used by each overridden JDBC method and each virtualize
   * or log property.
   */
  private DataSourceDelegate _delegate;

  public OracleDataSource() throws SQLException {
    IConfigurationProvider provider = ProxyDriverManager.createConfiguration();
    // The provider is reached through the delegate on the next lines, so the delegate must be
    // assigned first.
    _delegate = new DataSourceDelegate(provider, this);
    _delegate.getProvider().debug("Parasoft JDBC Proxy Driver for ORACLE", "OracleDataSource", this);
    _delegate.getProvider().setParasoftDataSource(this);
    _delegate.getProvider().setVendorSpecific(new OracleVendorSpecific());
  }
  
  @Override
  public Connection getConnection() throws SQLException {
    // Both getConnection overloads always go to the delegate; only getConnectionSuper reaches the
    // parent.
    return _delegate.getConnection();
  }

  @Override
  public Connection getConnection(String user, String password) throws SQLException {
    return _delegate.getConnection(user, password);
  }

  @Override
  public PrintWriter getLogWriter() {
    // This override declares no checked exception, so a delegate failure is logged and null is
    // returned instead.
    try {
      return _delegate.getLogWriter();
    }
    catch (SQLException e) {
      _delegate.getProvider().error("SQLException was thrown on getLogWriter from DataSourceDelegate: " + e.getMessage(), e);
    }
    return null;
  }

  @Override
  public void setLogWriter(PrintWriter out) {
    try {
      _delegate.setLogWriter(out);
    }
    catch (SQLException e) {
      _delegate.getProvider().error("SQLException was thrown on setLogWriter from DataSourceDelegate: " + e.getMessage(), e);
    }
  }

  @Override
  public void setLoginTimeout(int seconds) {
    // Logged before delegating, so the value is recorded even when the delegate fails.
    _delegate.getProvider().debug(null, "setLoginTimeout0", this, seconds);
    try {
      _delegate.setLoginTimeout(seconds);
    }
    catch (SQLException e) {
      _delegate.getProvider().error("SQLException was thrown on setLoginTimeout from DataSourceDelegate: " + e.getMessage(), e);
    }

  }

  @Override
  public int getLoginTimeout() {
    try {
      return _delegate.getLoginTimeout();
    }
    catch (SQLException e) {
      _delegate.getProvider().error("SQLException was thrown on getLoginTimeout from DataSourceDelegate: " + e.getMessage(), e);
    }
    // Returned only after the delegate threw and the error was logged.
    return 0;
  }

  @Override
  public Reference getReference() {
    try {
      // A NamingException is logged and becomes a null result here, while getReferenceSuper lets
      // it propagate.
      return _delegate.getReference();
    }
    catch (NamingException e) {
      _delegate.getProvider().error("NamingException was thrown on getReference from DataSourceDelegate: " + e.getMessage(), e);
    }
    return null;
  }

  /**
   * These *Super methods call the Oracle parent directly and pass its exceptions through to the
   * caller.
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

  public java.io.PrintWriter getLogWriterSuper() throws java.sql.SQLException {
    return super.getLogWriter();
  }

  public void setLogWriterSuper(java.io.PrintWriter printwriter) throws java.sql.SQLException {
    super.setLogWriter(printwriter);
  }

  public void setLoginTimeoutSuper(int timeout) throws java.sql.SQLException {
    super.setLoginTimeout(timeout);
  }

  public int getLoginTimeoutSuper() throws java.sql.SQLException {
    return super.getLoginTimeout();
  }

  @Override
  public void setURL(String url) {
    // The delegate may substitute a configured URL, and the parent stores whatever it returns.
    url = _delegate.configureDataSourceFromProperty(url, this);
    // Only the masked URL is logged and kept as the original URL, while the parent gets the
    // unmasked one.
    String maskedUrl = DriverUrlUtil.maskUrl(url);
    _delegate.getProvider().debug(null, "setURL", this, maskedUrl);
    super.setURL(url);
    // This runs after the parent accepts the URL, so a failing super.setURL keeps the old original
    // URL.
    _delegate.getProvider().setOriginalUrl(maskedUrl);
  }

  @Override
  public void setConnectionProperties(Properties props) throws SQLException {
    // The delegate receives the properties first. An SQLException from it stops the call before
    // the parent is updated.
    _delegate.setConnectionProperties(props);
    super.setConnectionProperties(props);
  }

  /**
   * The virtualize and log properties are stored only in the delegate and read back from it.
   */
  public void setVirtualizeMode(String virtMode) {
    _delegate.setVirtualizeMode(virtMode);
  }

  public String getVirtualizeMode() {
    return _delegate.getVirtualizeMode();
  }

  public void setLogDestinationType(String logDestType) {
    _delegate.setLogDestinationType(logDestType);
  }

  public String getLogDestinationType() {
    return _delegate.getLogDestinationType();
  }

  public void setLogFilePath(String logFilePath) {
    _delegate.setLogFilePath(logFilePath);
  }

  public String getLogFilePath() {
    return _delegate.getLogFilePath();
  }

  public void setLogLevel(int logLev) {
    _delegate.setLogLevel(logLev);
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

  public void setVirtualizeServerPath(String servPath) {
    _delegate.setVirtualizeServerPath(servPath);
  }

  public String getVirtualizeServerPath() {
    return _delegate.getVirtualizeServerPath();
  }

  public void setVirtualizeGroupId(String groupId) {
    _delegate.setVirtualizeGroupId(groupId);
  }

  public String getVirtualizeGroupId() {
    return _delegate.getVirtualizeGroupId();
  }
  
  public IConfigurationProvider getProvider() {
    return _delegate.getProvider();
  }
  
  public String getOriginalUrl() {
    // Derived by DriverUrlUtil from this data source rather than read back from the provider.
    return DriverUrlUtil.getOriginalUrl(this);
  }
  
  public String getJDBC() {
    // URL prefix this data source reports through IDbUrlSource.
    return "jdbc:oracle://";
  }

  public String getUrl() throws SQLException {
    return null;
  }

  public boolean isWrapperFor(Class<?> clazz) throws SQLException {
    return false;
  }

  public <T> T unwrap(Class<T> clazz) throws SQLException {
    return null;
  }
  

  /**
   * The driver this class extends has no parent logger.
   */
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException("Not supported");
  }
}
