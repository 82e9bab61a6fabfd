/*
 * Provides an XA and plain data source for the Derby network client that holds a freshly created
 * Derby ClientXADataSource inside an XA delegate. Connection, reference, log-writer, login-timeout
 * and parent-logger calls are forwarded to the delegate. Derby property setters log through the
 * provider and then write straight to the wrapped Derby instance. Virtualization and logging
 * settings go to the delegate. The original URL is rebuilt from the wrapped instance's server,
 * port and database name.
 */
package com.ellelia.xtest.jdbc.virt.driver.derby;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IParasoftDataSource;
import com.ellelia.xtest.jdbc.virt.delegate.XADataSourceDelegate;
import com.ellelia.xtest.jdbc.virt.proxy.ProxyDriverManager;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

public class ClientXADataSource implements XADataSource, DataSource, Serializable, IParasoftDataSource {

  private static final long serialVersionUID = -728530883740011425L;

  /**
   * Holds both the configuration provider and the wrapped Derby data source; every method reaches
   * one or the other through this field.
   */
  private XADataSourceDelegate _delegate;

  public ClientXADataSource() throws SQLException {

    IConfigurationProvider provider = ProxyDriverManager.createConfiguration();
    // This is the only Derby instance this wrapper uses; getOriginal retrieves it again from the
    // delegate.
    org.apache.derby.jdbc.ClientXADataSource original = new org.apache.derby.jdbc.ClientXADataSource();
    _delegate = new XADataSourceDelegate(provider, original);
    _delegate.getProvider().debug("Parasoft JDBC Proxy Driver For Derby", "ClientXADataSource", this);
    _delegate.getProvider().setParasoftDataSource(this);
  }

  /**
   * Every connection and XA connection is created by the delegate, never by calling the wrapped
   * Derby instance directly.
   */
  public XAConnection getXAConnection() throws SQLException {
    return _delegate.getXAConnection();
  }

  public XAConnection getXAConnection(String user, String password) throws SQLException {
    return _delegate.getXAConnection(user, password);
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
   * Property setters skip the delegate's connection logic: they log the value, then set it on the
   * wrapped Derby instance.
   */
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
    // The bare database name is recorded as the provider's original URL before it reaches Derby;
    // for example "mydb" is stored as "mydb", not as a full JDBC URL.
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

  public IConfigurationProvider getProvider() {
    return _delegate.getProvider();
  }

  /**
   * The cast relies on the delegate returning the Derby instance the constructor passed to it.
   */
  private org.apache.derby.jdbc.ClientXADataSource getOriginal() {
    return (org.apache.derby.jdbc.ClientXADataSource) _delegate.getOriginal();
  }

  @Override
  public String getOriginalUrl() {
    org.apache.derby.jdbc.ClientXADataSource original = getOriginal();
    String host = original.getServerName();
    if (host != null) {
      return new StringBuilder()
          .append("jdbc:derby")
          .append("://")
          .append(host)
          .append(":")
          .append(original.getPortNumber())
          .append("/")
          .append(original.getDatabaseName())
          .toString();
    }
    return new StringBuilder()
        .append("jdbc:derby")
        .append(":")
        .append(original.getDatabaseName())
        .toString();
  }

  /**
   * Parent-logger lookup is handled by the delegate, which may throw
   * SQLFeatureNotSupportedException.
   */
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    return _delegate.getParentLogger();
  }
}
