/*
 * Replaces the Oracle driver's pooled connection data source with one that hands pooled and plain
 * connections, log writer, login timeout and reference calls to a
 * ConnectionPoolDataSourceDelegate. The constructor builds the delegate from a configuration
 * provider and registers this object and an OracleVendorSpecific with that provider. The *Super
 * methods reach the Oracle parent implementations directly. setURL and setConnectionProperties
 * give their values to the delegate before the parent stores them. There is no per-thread flag
 * here, so both getConnection overloads always go to the delegate.
 */
package com.ellelia.xtest.jdbc.virt.driver.oracle;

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
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.sql.PooledConnection;

public class OracleConnectionPoolDataSource extends oracle.jdbc.pool.OracleConnectionPoolDataSource implements IConnectionPoolDataSourceOverride, IReferenceableOverride, IDataSourceOverride, Serializable, IParasoftDataSource, IDbUrlSource {

  /**
   * Declared explicitly because the class is Serializable. Changing it makes previously serialized
   * instances fail to deserialize.
   */
  private static final long serialVersionUID = -6357481553654688864L;
  
  /**
   * Set once in the constructor and used by every overridden JDBC method and by each virtualize or
   * log property.
   */
  private ConnectionPoolDataSourceDelegate _delegate;
  
  public OracleConnectionPoolDataSource() throws SQLException {
    IConfigurationProvider provider = ProxyDriverManager.createConfiguration();
    // The delegate is built from the provider and this object. The following lines reach the
    // provider through the delegate, so they depend on this assignment.
    _delegate = new ConnectionPoolDataSourceDelegate(provider, this);
    _delegate.getProvider().debug("Parasoft JDBC Proxy Driver for ORACLE", "OracleConnectionPoolDataSource", this);
    _delegate.getProvider().setParasoftDataSource(this);
    // Registers Oracle-specific handling with the provider, alongside this data source registered
    // on the line above.
    _delegate.getProvider().setVendorSpecific(new OracleVendorSpecific());
  }
  
  @Override
  public PooledConnection getPooledConnection() throws SQLException {
    // Both pooled overloads go to the delegate. In this class, the parent's pooling is called only
    // from the getPooledConnectionSuper methods.
    return _delegate.getPooledConnection();
  }

  @Override
  public PooledConnection getPooledConnection(String username, String password) throws SQLException {
    return _delegate.getPooledConnection(username, password);
  }

  @Override
  public Connection getConnection() throws SQLException {
    return _delegate.getConnection();
  }

  @Override
  public Connection getConnection(String username, String password) throws SQLException {
    return _delegate.getConnection(username, password);   
  }

  @Override
  public PrintWriter getLogWriter() {
    // This override declares no checked exception, so a delegate failure is logged through the
    // provider and null is returned.
    try {
      return _delegate.getLogWriter();
    }
    catch (SQLException e) {
      _delegate.getProvider().error("SQLException was thrown on getLogWriter from ConnectionPoolDataSourceDelegate: " + e.getMessage(), e);
    }
    return null;
  }

  @Override
  public void setLogWriter(PrintWriter out) {
    try {
      _delegate.setLogWriter(out);
    }
    catch (SQLException e) {
      _delegate.getProvider().error("SQLException was thrown on setLogWriter from ConnectionPoolDataSourceDelegate: " + e.getMessage(), e);
    }
  }

  @Override
  public void setLoginTimeout(int seconds) {
    // Logged before delegating, so the requested timeout is recorded even if the delegate then
    // fails.
    _delegate.getProvider().debug(null, "setLoginTimeout0", this, seconds);
    try {
      _delegate.setLoginTimeout(seconds);
    }
    catch (SQLException e) {
      _delegate.getProvider().error("SQLException was thrown on setLoginTimeout from ConnectionPoolDataSourceDelegate: " + e.getMessage(), e);
    }
  }

  @Override
  public int getLoginTimeout() {
    try {
      return _delegate.getLoginTimeout();
    }
    catch (SQLException e) {
      _delegate.getProvider().error("SQLException was thrown on getLoginTimeout from ConnectionPoolDataSourceDelegate: " + e.getMessage(), e);
    }
    // Returned only after the delegate threw and the error was logged.
    return 0;
  }

  @Override
  public Reference getReference() {
    // A NamingException from the delegate is logged and turned into a null result.
    // getReferenceSuper, by contrast, lets the parent's NamingException propagate.
    try {
      return _delegate.getReference();
    }
    catch (NamingException e) {
      _delegate.getProvider().error("NamingException was thrown on getReference from ConnectionPoolDataSourceDelegate: " + e.getMessage(), e);
    }
    return null;    
  }
  
  /**
   * These *Super methods call the Oracle parent directly without going through the delegate, and
   * let the parent's exceptions reach the caller.
   */
  public PooledConnection getPooledConnectionSuper() throws SQLException {
    return super.getPooledConnection();
  }
  
  public PooledConnection getPooledConnectionSuper(String username, String password) throws SQLException {
    return super.getPooledConnection(username, password);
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
    // The delegate may replace the caller's URL from its property configuration, and the parent
    // stores the returned value.
    url = _delegate.configureDataSourceFromProperty(url, this); 
    // Only the masked form is logged and kept as the original URL; the parent receives the
    // unmasked one.
    String maskedUrl = DriverUrlUtil.maskUrl(url);
    _delegate.getProvider().debug(null, "setURL", this, maskedUrl);
    super.setURL(url);
    // This runs after super.setURL, so an exception there leaves the previously recorded original
    // URL in place.
    _delegate.getProvider().setOriginalUrl(maskedUrl);
  }
  
  @Override
  public void setConnectionProperties(Properties props) throws SQLException {
    // The delegate sees the properties first. If it throws, the SQLException propagates and the
    // parent keeps its earlier properties.
    _delegate.setConnectionProperties(props);
    super.setConnectionProperties(props);
  }
  
  /**
   * These virtualize and log bean properties live in the delegate, not the Oracle parent, and each
   * getter reads the delegate's value back.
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
    // URL prefix reported for this Oracle data source through IDbUrlSource.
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
