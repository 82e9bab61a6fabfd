/*
 * Wraps the SQL Server driver's XA data source so every kind of connection and property access
 * passes through a proxy layer. The constructor creates a vendor instance and gives it, with one
 * configuration provider, to two delegates: one for XA and plain connections, one for pooled
 * connections. Virtualization and log settings are stored through the XA delegate. SQL Server
 * property getters and setters first send a debug call to the provider and then forward to the
 * vendor instance that the XA delegate returns. The constructor must finish before any other
 * method is called, because every method reads the delegate fields it assigns.
 */
package com.ellelia.xtest.jdbc.virt.driver.mssql;

import com.microsoft.sqlserver.jdbc.ISQLServerDataSource;
import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IParasoftDataSource;
import com.ellelia.xtest.jdbc.virt.delegate.ConnectionPoolDataSourceDelegate;
import com.ellelia.xtest.jdbc.virt.delegate.XADataSourceDelegate;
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
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 * Ms SQL Server DataSource
 */
@SuppressWarnings( {"nls", "restriction"} )
public class SQLServerXADataSource implements XADataSource, ConnectionPoolDataSource, DataSource, Serializable,
      ISQLServerDataSource, IParasoftDataSource, IDbUrlSource {

   // Handles XA and plain connections, JNDI references, log writer, login timeout and the
   // virtualization settings; it also supplies the provider and the vendor instance that most
   // methods below use.
   private XADataSourceDelegate _delegate;
   // Handles only the two getPooledConnection methods; it is built with the same provider and
   // vendor instance as the XA delegate.
   private ConnectionPoolDataSourceDelegate _poolDelegate;

   // Throws SQLException if the configuration cannot be created, and in that case no delegate is
   // built.
   public SQLServerXADataSource() throws SQLException {
      // One provider is shared by both delegates, so logging and virtualization settings apply the
      // same way to XA, plain and pooled connections.
      IConfigurationProvider provider = ProxyDriverManager.createConfiguration();
      // Fully qualified because this class has the same simple name as the vendor class it wraps.
      com.microsoft.sqlserver.jdbc.SQLServerXADataSource original = new com.microsoft.sqlserver.jdbc.SQLServerXADataSource();

      _delegate = new XADataSourceDelegate(provider, original);
      _poolDelegate = new ConnectionPoolDataSourceDelegate(provider, original);
      // The debug call goes through the provider after both delegates exist, so this constructor's
      // call is logged with the same provider as every later call.
      _delegate.getProvider().debug("Parasoft JDBC Proxy Driver For SQL Sever", "com.microsoft.sqlserver.jdbc.SQLServerXADataSource", this);
      // Registers this wrapper with the provider, so the provider can reach this object's settings
      // and URL methods.
      _delegate.getProvider().setParasoftDataSource(this);
   }

   //from XADataSource
   public javax.sql.XAConnection getXAConnection() throws SQLException {
      // The XA delegate decides how the connection is produced from the vendor instance and the
      // provider; this class adds no logic of its own.
      return _delegate.getXAConnection();
   }

   //from XADataSource
   public javax.sql.XAConnection getXAConnection(String user, String password) throws SQLException {
      return _delegate.getXAConnection(user, password);
   }

   //from DataSource
   public Connection getConnection() throws SQLException {
      return _delegate.getConnection();
   }

   //from DataSource
   public Connection getConnection(String username, String password) throws SQLException {
      return _delegate.getConnection(username, password);
   }

   // The JNDI reference comes from the delegate, not directly from the vendor instance.
   public Reference getReference() throws NamingException {
      return _delegate.getReference();
   }

   //from DataSource
   public PrintWriter getLogWriter() throws SQLException {
      return _delegate.getLogWriter();
   }

   //from DataSource
   public void setLogWriter(PrintWriter out) throws SQLException {
      _delegate.setLogWriter(out);
   }

   //from DataSource
   public void setLoginTimeout(int seconds) throws SQLException {
      _delegate.setLoginTimeout(seconds);
   }

   //from DataSource
   public int getLoginTimeout() throws SQLException {
      return _delegate.getLoginTimeout();
   }

   //from DataSource
   public boolean isWrapperFor(Class<?> iface) throws SQLException {
      // The check is done on the vendor instance, so the answer reflects the SQL Server class and
      // its interfaces, not this wrapper.
      _delegate.getProvider().debug(null, "isWrapperFor", this, iface);
      return getOriginal().isWrapperFor(iface);
   }

   //from DataSource
   public <T> T unwrap(Class<T> iface) throws SQLException {
      _delegate.getProvider().debug(null, "unwrap", this);
      // Unwrapping is resolved against the vendor instance, so the object returned is the
      // vendor's, and calls on it skip this wrapper's debug logging.
      return getOriginal().unwrap(iface);
   }

   // The virtualization and log settings below are stored through the XA delegate only; the pool
   // delegate sees them only if it reads them through the provider they share.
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

   // Gives callers the same provider object that the debug calls in this class use.
   public IConfigurationProvider getProvider() {
      return _delegate.getProvider();
   }

   //from IDbUrlSource
   public String getOriginalUrl() {
      // The URL is built by a helper that reads this object through its IDbUrlSource methods, such
      // as getJDBC and the SQL Server getters.
      _delegate.getProvider().debug(null, "getOriginalUrl", this);
      return DriverUrlUtil.getOriginalUrl(this);
   }

   //from IDbUrlSource
   public String getUrl() throws SQLException {
      // Returns null in every case; the URL reported through the IDbUrlSource contract comes from
      // getOriginalUrl, not from here.
      return null;
   }

   //from IDbUrlSource
   public String getJDBC() {
      // A fixed scheme prefix for SQL Server URLs, with no host, port or database part.
      return "jdbc:sqlserver://";
   }

   // Casts whatever the XA delegate holds, so it fails with a ClassCastException if that is not
   // the SQL Server XA data source built in the constructor.
   private com.microsoft.sqlserver.jdbc.SQLServerXADataSource getOriginal() {
      return (com.microsoft.sqlserver.jdbc.SQLServerXADataSource)_delegate.getOriginal();
   }

   // Returns the URL stored on the vendor instance, which can differ from the value getOriginalUrl
   // builds.
   public String getURL() {
      _delegate.getProvider().debug(null, "getURL", this);
      return getOriginal().getURL();
   }

   public String getServerName() {
      _delegate.getProvider().debug(null, "getServerName", this);
      return getOriginal().getServerName();
   }

   public int getPortNumber() {
      _delegate.getProvider().debug(null, "getPortNumber", this);
      return getOriginal().getPortNumber();
   }

   public String getDatabaseName() {
      _delegate.getProvider().debug(null, "getDatabaseName", this);
      return getOriginal().getDatabaseName();
   }

   @Override
   public void setDescription(String description) {
      // Like every setter below, it logs the call with its argument before changing the vendor
      // instance, so the debug output shows the value even if the vendor call then throws.
      _delegate.getProvider().debug(null, "setDescription", this, description);
      getOriginal().setDescription(description);
   }

   @Override
   public void setDatabaseName(String databaseName) {
      _delegate.getProvider().debug(null, "setDatabaseName", this, databaseName);
      getOriginal().setDatabaseName(databaseName);
   }

   @Override
   public void setUser(String user) {
      _delegate.getProvider().debug(null, "setUser", this, user);
      getOriginal().setUser(user);
   }

   @Override
   public void setURL(String url) {
      // Unlike the other setters, the URL is not passed to debug, so it does not appear in the
      // provider's output.
      _delegate.getProvider().debug(null, "setURL", this);
      getOriginal().setURL(url);
   }

   //from ConnectionPoolDataSource
   public PooledConnection getPooledConnection() throws SQLException {
      // The debug call uses the XA delegate's provider, but the connection itself comes from the
      // pool delegate; both were built with the same provider.
      _delegate.getProvider().debug(null, "getPooledConnection", this);
      return _poolDelegate.getPooledConnection();
   }

   //from ConnectionPoolDataSource
   public PooledConnection getPooledConnection(String user, String password) throws SQLException {
      // Credentials are given to the pool delegate but not to the debug call.
      _delegate.getProvider().debug(null, "getPooledConnection(user, password)", this);
      return _poolDelegate.getPooledConnection(user, password);
   }

   //from ISQLServerDataSource
   public String getApplicationIntent() {
      _delegate.getProvider().debug(null, "getApplicationIntent", this);
      // Each getter logs its name through the provider and returns the vendor instance's value
      // unchanged, with no caching here.
      return getOriginal().getApplicationIntent();
   }

   //from ISQLServerDataSource
   public String getApplicationName() {
      _delegate.getProvider().debug(null, "getApplicationName", this);
      return getOriginal().getApplicationName();
   }

   //from ISQLServerDataSource
   public String getDescription() {
      _delegate.getProvider().debug(null, "getDescription", this);
      return getOriginal().getDescription();
   }

   //from ISQLServerDataSource
   public boolean getEncrypt() {
      _delegate.getProvider().debug(null, "getEncrypt", this);
      // Read from the vendor instance, so it reflects setEncrypt calls made through this wrapper
      // or directly on the unwrapped vendor object.
      return getOriginal().getEncrypt();
   }

   //from ISQLServerDataSource
   public String getFailoverPartner() {
      _delegate.getProvider().debug(null, "getFailoverPartner", this);
      return getOriginal().getFailoverPartner();
   }

   //from ISQLServerDataSource
   public String getHostNameInCertificate() {
      _delegate.getProvider().debug(null, "getHostNameInCertificate", this);
      return getOriginal().getHostNameInCertificate();
   }

   //from ISQLServerDataSource
   public String getInstanceName() {
      _delegate.getProvider().debug(null, "getInstanceName", this);
      return getOriginal().getInstanceName();
   }

   //from ISQLServerDataSource
   public boolean getLastUpdateCount() {
      _delegate.getProvider().debug(null, "getLastUpdateCount", this);
      return getOriginal().getLastUpdateCount();
   }

   //from ISQLServerDataSource
   public int getLockTimeout() {
      _delegate.getProvider().debug(null, "getLockTimeout", this);
      // The value is whatever the vendor instance holds; this wrapper neither checks nor converts
      // it.
      return getOriginal().getLockTimeout();
   }

   //from ISQLServerDataSource
   public boolean getMultiSubnetFailover() {
      _delegate.getProvider().debug(null, "getMultiSubnetFailover", this);
      return getOriginal().getMultiSubnetFailover();
   }

   //from ISQLServerDataSource
   public int getPacketSize() {
      _delegate.getProvider().debug(null, "getPacketSize", this);
      return getOriginal().getPacketSize();
   }

   //from ISQLServerDataSource
   public String getResponseBuffering() {
      _delegate.getProvider().debug(null, "getResponseBuffering", this);
      return getOriginal().getResponseBuffering();
   }

   //from ISQLServerDataSource
   public String getSelectMethod() {
      _delegate.getProvider().debug(null, "getSelectMethod", this);
      return getOriginal().getSelectMethod();
   }

   //from ISQLServerDataSource
   public boolean getSendStringParametersAsUnicode() {
      _delegate.getProvider().debug(null, "getSendStringParametersAsUnicode", this);
      return getOriginal().getSendStringParametersAsUnicode();
   }

   //from ISQLServerDataSource
   public boolean getSendTimeAsDatetime() {
      _delegate.getProvider().debug(null, "getSendTimeAsDatetime", this);
      return getOriginal().getSendTimeAsDatetime();
   }

   //from ISQLServerDataSource
   public boolean getTrustServerCertificate() {
      _delegate.getProvider().debug(null, "getTrustServerCertificate", this);
      return getOriginal().getTrustServerCertificate();
   }

   //from ISQLServerDataSource
   public String getTrustStore() {
      _delegate.getProvider().debug(null, "getTrustStore", this);
      return getOriginal().getTrustStore();
   }

   //from ISQLServerDataSource
   public String getUser() {
      _delegate.getProvider().debug(null, "getUser", this);
      // Returns the user stored on the vendor instance; a user passed to getConnection(user,
      // password) goes to the delegate and does not change this value.
      return getOriginal().getUser();
   }

   //from ISQLServerDataSource
   public String getWorkstationID() {
      _delegate.getProvider().debug(null, "getWorkstationID", this);
      return getOriginal().getWorkstationID();
   }

   //from ISQLServerDataSource
   public boolean getXopenStates() {
      _delegate.getProvider().debug(null, "getXopenStates", this);
      return getOriginal().getXopenStates();
   }

   //from ISQLServerDataSource
   public void setApplicationIntent(String applicationIntent) {
      _delegate.getProvider().debug(null, "setApplicationIntent", this, applicationIntent);
      // Each setter forwards its value unchanged, so any check or rejection of it is done by the
      // vendor instance.
      getOriginal().setApplicationIntent(applicationIntent);
   }

   //from ISQLServerDataSource
   public void setApplicationName(String applicationName) {
      _delegate.getProvider().debug(null, "setApplicationName", this, applicationName);
      getOriginal().setApplicationName(applicationName);
   }

   @Override
   public void setAuthenticationScheme(String authenticationScheme) {
      _delegate.getProvider().debug(null, "setAuthenticationScheme", this, authenticationScheme);
      // Logged with its argument and then stored on the vendor instance, in the same way as the
      // setters from the interface.
      getOriginal().setAuthenticationScheme(authenticationScheme);
   }

   //from ISQLServerDataSource
   public void setEncrypt(boolean encrypt) {
      _delegate.getProvider().debug(null, "setEncrypt", this, encrypt);
      // The value sent to debug is boxed, so the log shows true or false.
      getOriginal().setEncrypt(encrypt);
   }

   //from ISQLServerDataSource
   public void setFailoverPartner(String failoverPartner) {
      _delegate.getProvider().debug(null, "setFailoverPartner", this, failoverPartner);
      getOriginal().setFailoverPartner(failoverPartner);
   }

   //from ISQLServerDataSource
   public void setHostNameInCertificate(String hostNameInCertificate) {
      _delegate.getProvider().debug(null, "setHostNameInCertificate", this, hostNameInCertificate);
      getOriginal().setHostNameInCertificate(hostNameInCertificate);
   }

   //from ISQLServerDataSource
   public void setInstanceName(String instanceName) {
      _delegate.getProvider().debug(null, "setInstanceName", this, instanceName);
      getOriginal().setInstanceName(instanceName);
   }

   //from ISQLServerDataSource
   public void setIntegratedSecurity(boolean integratedSecurity) {
      _delegate.getProvider().debug(null, "setIntegratedSecurity", this, integratedSecurity);
      getOriginal().setIntegratedSecurity(integratedSecurity);
   }

   //from ISQLServerDataSource
   public void setLastUpdateCount(boolean lastUpdateCount) {
      _delegate.getProvider().debug(null, "setLastUpdateCount", this, lastUpdateCount);
      getOriginal().setLastUpdateCount(lastUpdateCount);
   }

   //from ISQLServerDataSource
   public void setLockTimeout(int lockTimeout) {
      _delegate.getProvider().debug(null, "setLockTimeout", this, lockTimeout);
      // No range check is made here; the number goes straight to the vendor instance.
      getOriginal().setLockTimeout(lockTimeout);
   }

   //from ISQLServerDataSource
   public void setMultiSubnetFailover(boolean multiSubnetFailover) {
      _delegate.getProvider().debug(null, "setMultiSubnetFailover", this, multiSubnetFailover);
      getOriginal().setMultiSubnetFailover(multiSubnetFailover);
   }

   //from ISQLServerDataSource
   public void setPacketSize(int packetSize) {
      _delegate.getProvider().debug(null, "setPacketSize", this, packetSize);
      // Passed through unchanged, so a zero or negative size is handled only by the vendor
      // instance.
      getOriginal().setPacketSize(packetSize);
   }

   //from ISQLServerDataSource
   public void setPassword(String password) {
      // The password is not passed to debug, so only the method name appears in the provider's
      // output.
      _delegate.getProvider().debug(null, "setPassword", this);
      getOriginal().setPassword(password);
   }

   //from ISQLServerDataSource
   public void setPortNumber(int portNumber) {
      _delegate.getProvider().debug(null, "setPortNumber", this, portNumber);
      // Stored on the vendor instance, where getPortNumber and the URL helper can read it back.
      getOriginal().setPortNumber(portNumber);
   }

   //from ISQLServerDataSource
   public void setResponseBuffering(String responseBuffering) {
      _delegate.getProvider().debug(null, "setResponseBuffering", this, responseBuffering);
      getOriginal().setResponseBuffering(responseBuffering);
   }

   //from ISQLServerDataSource
   public void setSelectMethod(String selectMethod) {
      _delegate.getProvider().debug(null, "setSelectMethod", this, selectMethod);
      getOriginal().setSelectMethod(selectMethod);
   }

   //from ISQLServerDataSource
   public void setSendStringParametersAsUnicode(boolean sendStringParametersAsUnicode) {
      _delegate.getProvider().debug(null, "setSendStringParametersAsUnicode", this, sendStringParametersAsUnicode);
      getOriginal().setSendStringParametersAsUnicode(sendStringParametersAsUnicode);
   }

   //from ISQLServerDataSource
   public void setSendTimeAsDatetime(boolean sendTimeAsDatetime) {
      _delegate.getProvider().debug(null, "setSendTimeAsDatetime", this, sendTimeAsDatetime);
      getOriginal().setSendTimeAsDatetime(sendTimeAsDatetime);
   }

   //from ISQLServerDataSource
   public void setServerName(String serverName) {
      _delegate.getProvider().debug(null, "setServerName", this, serverName);
      // The server name is logged with its value and then stored; getServerName reads it back from
      // the vendor instance.
      getOriginal().setServerName(serverName);
   }

   //from ISQLServerDataSource
   public void setTrustServerCertificate(boolean trustServerCertificate) {
      _delegate.getProvider().debug(null, "setTrustServerCertificate", this, trustServerCertificate);
      getOriginal().setTrustServerCertificate(trustServerCertificate);
   }

   //from ISQLServerDataSource
   public void setTrustStore(String trustStore) {
      _delegate.getProvider().debug(null, "setTrustStore", this, trustStore);
      getOriginal().setTrustStore(trustStore);
   }

   //from ISQLServerDataSource
   public void setTrustStorePassword(String trustStorePassword) {
      _delegate.getProvider().debug(null, "setTrustStorePassword", this);
      // Like setPassword, the secret is not passed to debug, so only the call itself is logged.
      getOriginal().setTrustStorePassword(trustStorePassword);
   }

   //from ISQLServerDataSource
   public void setWorkstationID(String workstationID) {
      _delegate.getProvider().debug(null, "setWorkstationID", this, workstationID);
      getOriginal().setWorkstationID(workstationID);
   }

   //from ISQLServerDataSource
   public void setXopenStates(boolean xopenStates) {
      _delegate.getProvider().debug(null, "setXopenStates", this, xopenStates);
      // The last of the vendor setters; the setters only change the vendor instance's properties,
      // and which connections use them depends on the delegates.
      getOriginal().setXopenStates(xopenStates);
   }

   @Override
   public String toString() {
      // Logs the call, then returns the vendor instance's text, so printed output shows the SQL
      // Server data source, not this wrapper.
      _delegate.getProvider().debug(null, "toString", this);
      return getOriginal().toString();
   }

   public Logger getParentLogger() throws SQLFeatureNotSupportedException {
      // Unlike the vendor getters, this call is not logged through the provider's debug method.
      return _delegate.getParentLogger();
   }

   //from ISQLServerDataSource
   public String getServerSpn() {
      _delegate.getProvider().debug(null, "getServerSpn", this);
      // Read from the vendor instance and logged in the same way as the other SQL Server getters.
      return getOriginal().getServerSpn();
   }

   //from ISQLServerDataSource
   public void setServerSpn(String serverSpn) {
      _delegate.getProvider().debug(null, "setServerSpn", this, serverSpn);
      // Sets the server SPN on the vendor instance after logging the new value through the
      // provider.
      getOriginal().setServerSpn(serverSpn);
   }
}
