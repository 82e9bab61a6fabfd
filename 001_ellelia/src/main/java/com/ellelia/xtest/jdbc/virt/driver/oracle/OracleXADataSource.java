/*
 * Wraps the Oracle XA data source so that connection, pooled-connection, XA-connection, JNDI
 * reference, log writer and login timeout calls go through two delegates instead of straight to
 * the Oracle driver. The constructor builds one configuration provider and gives it to both
 * delegates, so they log to and configure the same provider; each delegate is also handed this
 * instance. The mode, server, group and logging accessors forward to the XA delegate only. The
 * methods ending in Super are the only route here to the inherited Oracle behaviour that the
 * public overrides hide.
 */
package com.ellelia.xtest.jdbc.virt.driver.oracle;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IParasoftDataSource;
import com.ellelia.xtest.jdbc.virt.delegate.ConnectionPoolDataSourceDelegate;
import com.ellelia.xtest.jdbc.virt.delegate.IConnectionPoolDataSourceOverride;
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
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;

public class OracleXADataSource extends oracle.jdbc.xa.client.OracleXADataSource implements IXADataSourceOverride, IConnectionPoolDataSourceOverride, IDataSourceOverride,
    IReferenceableOverride, JDBCProxyDriverManagerConst, IParasoftDataSource, IDbUrlSource {

  private static final long serialVersionUID = 5047939991962553313L;

  /**
   * Serves plain, XA and reference requests, the log writer, the login timeout, URL rewriting and
   * every configuration accessor; its provider is the one returned by getProvider.
   */
  private XADataSourceDelegate _xaDelegate;
  /**
   * Used only for the two getPooledConnection overloads; it is built from the same provider as the
   * XA delegate.
   */
  private ConnectionPoolDataSourceDelegate _poolDelegate;

  @SuppressWarnings("deprecation")
  public OracleXADataSource() throws SQLException {
    super();
    IConfigurationProvider provider = ProxyDriverManager.createConfiguration();
    _xaDelegate = new XADataSourceDelegate(provider, this);
    _poolDelegate = new ConnectionPoolDataSourceDelegate(provider, this);
    _xaDelegate.getProvider().debug("Parasoft JDBC Proxy Driver for ORACLE", "OracleXADataSource", this);
    // For an AbstractConfigurationProvider, registering the data source makes its getOriginalUrl
    // ask this object instead of returning the masked value stored by setURL.
    _xaDelegate.getProvider().setParasoftDataSource(this);
    _xaDelegate.getProvider().setVendorSpecific(new OracleVendorSpecific());
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ellelia.xtest.jdbc.virt.delegate.IConnectionPoolDataSourceOverride#getPooledConnection ()
   */
  @Override
  public PooledConnection getPooledConnection() throws SQLException {
    // Pooled connections go through the pool delegate, unlike every other connection type here.
    return _poolDelegate.getPooledConnection();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ellelia.xtest.jdbc.virt.delegate.IConnectionPoolDataSourceOverride#getPooledConnection (java.lang.String, java.lang.String)
   */
  @Override
  public PooledConnection getPooledConnection(String user, String password) throws SQLException {
    return _poolDelegate.getPooledConnection(user, password);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ellelia.xtest.jdbc.virt.delegate.IReferenceableOverride#getReference()
   */
  @Override
  public Reference getReference() throws NamingException {
    return _xaDelegate.getReference();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ellelia.xtest.jdbc.virt.delegate.IDataSourceOverride#getConnection()
   */
  @Override
  public Connection getConnection() throws SQLException {
    return _xaDelegate.getConnection();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ellelia.xtest.jdbc.virt.delegate.IDataSourceOverride#getConnection(java.lang.String, java.lang.String)
   */
  @Override
  public Connection getConnection(String user, String password) throws SQLException {
    return _xaDelegate.getConnection(user, password);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ellelia.xtest.jdbc.virt.delegate.IXADataSourceOverride#getXAConnection()
   */
  @Override
  public XAConnection getXAConnection() throws SQLException {
    return _xaDelegate.getXAConnection();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ellelia.xtest.jdbc.virt.delegate.IXADataSourceOverride#getXAConnection(java.lang.String, java.lang.String)
   */
  @Override
  public XAConnection getXAConnection(String user, String password) throws SQLException {
    return _xaDelegate.getXAConnection(user, password);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ellelia.xtest.jdbc.virt.delegate.IXADataSourceOverride#getLogWriter()
   */
  @Override
  public PrintWriter getLogWriter() {
    try {
      // This override declares no SQLException, so a delegate failure is logged through the
      // provider and the method falls through to return null.
      return _xaDelegate.getLogWriter();
    } catch (SQLException ex) {
      _xaDelegate.getProvider().error("SQLException was thrown on getLogWriter from XADataSourceDelegate: " + ex.getMessage(), ex);
    }
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ellelia.xtest.jdbc.virt.delegate.IXADataSourceOverride#setLogWriter(java.io.PrintWriter)
   */
  @Override
  public void setLogWriter(PrintWriter out) {
    try {
      _xaDelegate.setLogWriter(out);
    } catch (SQLException ex) {
      _xaDelegate.getProvider().error("SQLException was thrown on setLogWriter from XADataSourceDelegate: " + ex.getMessage(), ex);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ellelia.xtest.jdbc.virt.delegate.IXADataSourceOverride#setLoginTimeout(int)
   */
  @Override
  public void setLoginTimeout(int seconds) {
    // The call and its seconds argument are logged before forwarding, so the attempt is recorded
    // even if the delegate then fails.
    _xaDelegate.getProvider().debug(null, "setLoginTimeout0", this, seconds);
    try {
      _xaDelegate.setLoginTimeout(seconds);
    } catch (SQLException ex) {
      _xaDelegate.getProvider().error("SQLException was thrown on setLoginTimeout from XADataSourceDelegate: " + ex.getMessage(), ex);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ellelia.xtest.jdbc.virt.delegate.IXADataSourceOverride#getLoginTimeout()
   */
  @Override
  public int getLoginTimeout() {
    try {
      return _xaDelegate.getLoginTimeout();
    } catch (SQLException ex) {
      _xaDelegate.getProvider().error("SQLException was thrown on getLoginTimeout from XADataSourceDelegate: " + ex.getMessage(), ex);
    }
    // Reached only after a logged SQLException; under JDBC, zero means the default timeout or
    // none.
    return 0;
  }

  @Override
  public void setURL(String url) {
    // The delegate may replace the URL using a configured property, so the rewritten value, not
    // the argument, is what gets masked, logged and passed to the Oracle superclass. The provider
    // keeps only the masked form.
    url = _xaDelegate.configureDataSourceFromProperty(url, this);
    final String mask = DriverUrlUtil.maskUrl(url);
    _xaDelegate.getProvider().debug(null, "setURL", this, mask);
    super.setURL(url);
    _xaDelegate.getProvider().setOriginalUrl(mask);
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    // Always reports that no interface is wrapped, whatever class is asked about.
    return false;
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    // Returns null for every requested type, so callers cannot reach the Oracle object through the
    // JDBC wrapper API.
    return null;
  }

  @Override
  public void setConnectionProperties(Properties props) throws SQLException {
    // The delegate sees the properties before the Oracle superclass stores them.
    _xaDelegate.setConnectionProperties(props);
    super.setConnectionProperties(props);
  }

  @Override
  public void setVirtualizeServerUrl(String virtualizeServerUrl) {
    // This accessor and the ones that follow pass straight to the XA delegate, which owns how each
    // value is stored.
    _xaDelegate.setVirtualizeServerUrl(virtualizeServerUrl);
  }

  @Override
  public String getVirtualizeServerUrl() {
    return _xaDelegate.getVirtualizeServerUrl();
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
  public void setVirtualizeGroupId(String groupId) {
    _xaDelegate.setVirtualizeGroupId(groupId);
  }

  @Override
  public String getVirtualizeGroupId() {
    return _xaDelegate.getVirtualizeGroupId();
  }

  @Override
  public void setVirtualizeMode(String virtualizeMode) {
    _xaDelegate.setVirtualizeMode(virtualizeMode);
  }

  @Override
  public String getVirtualizeMode() {
    return _xaDelegate.getVirtualizeMode();
  }

  @Override
  public void setLogDestinationType(String destinationType) {
    _xaDelegate.setLogDestinationType(destinationType);
  }

  @Override
  public String getLogDestinationType() {
    return _xaDelegate.getLogDestinationType();
  }

  @Override
  public void setLogFilePath(String path) {
    _xaDelegate.setLogFilePath(path);
  }

  @Override
  public String getLogFilePath() {
    return _xaDelegate.getLogFilePath();
  }

  @Override
  public void setLogLevel(int logLevel) {
    _xaDelegate.setLogLevel(logLevel);
  }

  @Override
  public int getLogLevel() {
    return _xaDelegate.getLogLevel();
  }

  public IConfigurationProvider getProvider() {
    // Returns the provider created in the constructor, shared by both delegates.
    return _xaDelegate.getProvider();
  }

  @Override
  public String getOriginalUrl() {
    // Computed by DriverUrlUtil from this instance on each call; nothing is cached here.
    return DriverUrlUtil.getOriginalUrl(this);
  }

  @Override
  public XAConnection getXAConnectionSuper() throws SQLException {
    // Calls the Oracle implementation directly, skipping the delegate that the public
    // getXAConnection uses.
    return super.getXAConnection();
  }

  @Override
  public XAConnection getXAConnectionSuper(String user, String password) throws SQLException {
    return super.getXAConnection(user, password);
  }

  @Override
  public PrintWriter getLogWriterSuper() throws SQLException {
    return super.getLogWriter();
  }

  @Override
  public void setLogWriterSuper(PrintWriter out) throws SQLException {
    super.setLogWriter(out);
  }

  @Override
  public void setLoginTimeoutSuper(int seconds) throws SQLException {
    super.setLoginTimeout(seconds);
  }

  @Override
  public int getLoginTimeoutSuper() throws SQLException {
    return super.getLoginTimeout();
  }

  @Override
  public PooledConnection getPooledConnectionSuper() throws SQLException {
    return super.getPooledConnection();
  }

  @Override
  public PooledConnection getPooledConnectionSuper(String user, String password) throws SQLException {
    return super.getPooledConnection(user, password);
  }

  @Override
  public Reference getReferenceSuper() throws NamingException {
    return super.getReference();
  }

  @Override
  public Connection getConnectionSuper() throws SQLException {
    return super.getConnection();
  }

  @Override
  public Connection getConnectionSuper(String username, String password) throws SQLException {
    return super.getConnection(username, password);
  }

  @Override
  public String getJDBC() {
    // A fixed prefix, independent of any URL set through setURL.
    return "jdbc:oracle://";
  }
  
  @Override
  public String getUrl() throws SQLException {
    // Returns null whatever URL was set; the URL handed to setURL is held by the Oracle
    // superclass.
    return null;
  }

  /**
   * The driver this class extends has no parent logger.
   */
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException("Not supported");
  }
}
