/*
 * Provides a connection-pool and plain data source for embedded Derby that holds a freshly created
 * Derby EmbeddedConnectionPoolDataSource inside a pool delegate. Pooled and plain connections, the
 * JNDI reference, the object-factory lookup, log-writer, login-timeout and parent-logger calls are
 * all forwarded to that delegate. Derby property setters such as database creation and shutdown
 * log through the provider and then write straight to the wrapped Derby instance. Virtualization
 * and logging settings go to the delegate. The original URL always takes the embedded form built
 * from the database name.
 */
package com.ellelia.xtest.jdbc.virt.driver.derby;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IParasoftDataSource;
import com.ellelia.xtest.jdbc.virt.delegate.ConnectionPoolDataSourceDelegate;
import com.ellelia.xtest.jdbc.virt.proxy.ProxyDriverManager;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.spi.ObjectFactory;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

public class EmbeddedConnectionPoolDataSource implements ConnectionPoolDataSource, DataSource, Referenceable, Serializable, ObjectFactory, IParasoftDataSource {

  private static final long serialVersionUID = 5633138066213730769L;
  /**
   * Holds both the configuration provider and the wrapped embedded Derby data source.
   */
  private ConnectionPoolDataSourceDelegate _delegate;

  public EmbeddedConnectionPoolDataSource() throws SQLException {
    IConfigurationProvider provider = ProxyDriverManager.createConfiguration();
    // This is the only Derby instance this wrapper uses; getOriginal retrieves it again from the
    // delegate.
    org.apache.derby.jdbc.EmbeddedConnectionPoolDataSource original = new org.apache.derby.jdbc.EmbeddedConnectionPoolDataSource();
    _delegate = new ConnectionPoolDataSourceDelegate(provider, original);
    // The debug call runs before this instance is registered with the provider, so the
    // constructor's log entry comes first.
    _delegate.getProvider().debug("Parasoft JDBC Proxy Driver For Derby", "EmbeddedConnectionPoolDataSource", this);
    _delegate.getProvider().setParasoftDataSource(this);
  }

  /**
   * Because this class also acts as a JNDI ObjectFactory, reference lookups are resolved by the
   * delegate rather than by this object.
   */
  public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws Exception {
    return _delegate.getObjectInstance(obj, name, nameCtx, environment);
  }

  /**
   * Pooled connections are always created through the delegate; credentials are passed only
   * through the two-argument form.
   */
  public PooledConnection getPooledConnection() throws SQLException {
    return _delegate.getPooledConnection();
  }

  public PooledConnection getPooledConnection(String user, String password) throws SQLException {
    return _delegate.getPooledConnection(user, password);
  }

  public Connection getConnection() throws SQLException {
    return _delegate.getConnection();
  }

  public Connection getConnection(String username, String password) throws SQLException {
    return _delegate.getConnection(username, password);
  }

  public Reference getReference() throws NamingException {
    return _delegate.getReference();
  }

  public PrintWriter getLogWriter() throws SQLException {
    return _delegate.getLogWriter();
  }

  public void setLogWriter(PrintWriter out) throws SQLException {
    _delegate.setLogWriter(out);
  }

  public void setLoginTimeout(int seconds) throws SQLException {
    _delegate.setLoginTimeout(seconds);
  }

  public int getLoginTimeout() throws SQLException {
    return _delegate.getLoginTimeout();
  }

  @Override
  public boolean isWrapperFor(Class<?> arg0) throws SQLException {
    return false;
  }

  @Override
  public <T> T unwrap(Class<T> arg0) throws SQLException {
    return null;
  }

  /**
   * The shutdown and create values are logged, then passed unchanged to the wrapped Derby
   * instance; this class does not read them itself.
   */
  public void setShutdownDatabase(String shutdownDatabase) {
    _delegate.getProvider().debug(null, "setShutdownDatabase", this, shutdownDatabase);
    getOriginal().setShutdownDatabase(shutdownDatabase);
  }

  public void setCreateDatabase(String create) {
    _delegate.getProvider().debug(null, "setCreateDatabase", this, create);
    getOriginal().setCreateDatabase(create);
  }

  public void setDataSourceName(String dataSourceName) {
    _delegate.getProvider().debug(null, "setDataSourceName", this, dataSourceName);
    getOriginal().setDataSourceName(dataSourceName);
  }

  public void setDescription(String description) {
    _delegate.getProvider().debug(null, "setDescription", this, description);
    getOriginal().setDescription(description);
  }

  public void setConnectionAttributes(String connectionAttributes) {
    _delegate.getProvider().debug(null, "setConnectionAttributes", this, connectionAttributes);
    getOriginal().setConnectionAttributes(connectionAttributes);
  }

  public void setDatabaseName(String databaseName) {
    _delegate.getProvider().debug(null, "setDatabaseName", this, databaseName);
    // As in the client variant, the provider receives the bare database name as the original URL,
    // for example "mydb" rather than "jdbc:derby:mydb".
    _delegate.getProvider().setOriginalUrl(databaseName);
    getOriginal().setDatabaseName(databaseName);
  }

  public void setUser(String user) {
    _delegate.getProvider().debug(null, "setUser", this, user);
    getOriginal().setUser(user);
  }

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

  @Override
  public IConfigurationProvider getProvider() {
    return _delegate.getProvider();
  }

  @Override
  public String getOriginalUrl() {
    // No server or port is consulted, so the result is always the embedded form; for example
    // database "mydb" gives "jdbc:derby:mydb".
    org.apache.derby.jdbc.EmbeddedConnectionPoolDataSource original = getOriginal();
    return new StringBuilder()
        .append("jdbc:derby")
        .append(":")
        .append(original.getDatabaseName())
        .toString();
  }

  private org.apache.derby.jdbc.EmbeddedConnectionPoolDataSource getOriginal() {
    // The cast relies on the delegate returning the embedded Derby instance the constructor passed
    // to it.
    return (org.apache.derby.jdbc.EmbeddedConnectionPoolDataSource) _delegate.getOriginal();
  }

  /**
   * Parent-logger lookup is handled by the delegate, which may throw
   * SQLFeatureNotSupportedException.
   */
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    return _delegate.getParentLogger();
  }
}
