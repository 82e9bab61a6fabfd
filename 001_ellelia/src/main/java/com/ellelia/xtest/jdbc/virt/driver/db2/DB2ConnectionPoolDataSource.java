/*
 * Stands in for the DB2 JCC connection pool data source, routing connection, reference and common
 * data source calls through a ConnectionPoolDataSourceDelegate built around a configuration
 * provider created per instance. The public overrides forward to the delegate, while each ...Super
 * method calls the DB2 implementation directly, so the real driver can be reached without looping
 * back through those overrides. DB2 bean setters log each value, and the URL and server name are
 * first passed through the delegate's configureDataSourceFromProperty. Virtualize settings are
 * getter and setter pairs kept by the delegate, and getOriginalUrl rebuilds a DB2 URL from the
 * stored server, port and database.
 */
package com.ellelia.xtest.jdbc.virt.driver.db2;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IParasoftDataSource;
import com.ellelia.xtest.jdbc.virt.delegate.ConnectionPoolDataSourceDelegate;
import com.ellelia.xtest.jdbc.virt.delegate.IConnectionPoolDataSourceOverride;
import com.ellelia.xtest.jdbc.virt.delegate.IReferenceableOverride;
import com.ellelia.xtest.jdbc.virt.proxy.ProxyDriverManager;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.sql.PooledConnection;

public class DB2ConnectionPoolDataSource extends com.ibm.db2.jcc.DB2ConnectionPoolDataSource implements IConnectionPoolDataSourceOverride, IReferenceableOverride, IParasoftDataSource {

   private static final long                    serialVersionUID = -1548530649280744449L;

   /**
    * Assigned in the constructor and read by the forwarding methods below, so they depend on
    * construction having finished.
    */
   private ConnectionPoolDataSourceDelegate _delegate;

   /**
    * Each instance gets its own provider. The delegate is built around it first, because the
    * provider is later reached only through _delegate.getProvider(); registering this object comes
    * last.
    */
   public DB2ConnectionPoolDataSource() throws SQLException {
      // create a new configuration provider for this driver
      IConfigurationProvider provider = ProxyDriverManager.createConfiguration();

      _delegate = new ConnectionPoolDataSourceDelegate(provider, this);

      _delegate.getProvider().debug("Parasoft JDBC Proxy Driver for DB2 JCC", "DB2ConnectionPoolDataSource", this);

      // register this data source with the configuration provider
      _delegate.getProvider().setParasoftDataSource(this);
   }

   /*****************************************************
    *  ConnectionPoolDataSource Interface Methods
    *****************************************************/

   /* (non-Javadoc)
    * @see javax.sql.ConnectionPoolDataSource#getPooledConnection()
    */
   @Override
   public PooledConnection getPooledConnection() throws SQLException {
      // The DB2 version of this method is bypassed here and stays reachable through
      // getPooledConnectionSuper.
      return _delegate.getPooledConnection();
   }

   /* (non-Javadoc)
    * @see javax.sql.ConnectionPoolDataSource#getPooledConnection(java.lang.String, java.lang.String)
    */
   @Override
   public PooledConnection getPooledConnection(String user, String password) throws SQLException {
      return _delegate.getPooledConnection(user, password);
   }


   /*****************************************************
    * DataSource Interface Methods
    *****************************************************/

   /** {@inheritDoc} */
   public Connection getConnection() throws SQLException {
      // Plain connections, not only pooled ones, are also handed out by the delegate.
      return _delegate.getConnection();
   }

   /** {@inheritDoc} */
   public Connection getConnection(String username, String password) throws SQLException {
      return _delegate.getConnection(username, password);
   }

   /*****************************************************
    *
    * Referenceable Interface Methods
    *
    *****************************************************/

   /** {@inheritDoc} */
   @Override
   public Reference getReference() throws NamingException {
      // The JNDI reference comes from the delegate, while getReferenceSuper exposes DB2's own.
      return _delegate.getReference();
   }



   /*****************************************************
    *
    * CommonDataSource Interface Methods
    *
    *****************************************************/

   /* (non-Javadoc)
    * @see javax.sql.CommonDataSource#getLogWriter()
    */
   @Override
   public PrintWriter getLogWriter() {
      // These CommonDataSource overrides declare no SQLException, so a delegate failure is logged
      // to the provider and becomes null here, nothing in the setters and 0 for the timeout.
      try {
         return _delegate.getLogWriter();
      } catch (SQLException e) {
         _delegate.getProvider().error("getLogWriter", e);
         return null;
      }
   }

   /* (non-Javadoc)
    * @see javax.sql.CommonDataSource#setLogWriter(java.io.PrintWriter)
    */
   @Override
   public void setLogWriter(PrintWriter out) {
      try {
         _delegate.setLogWriter(out);
      } catch (SQLException e) {
         _delegate.getProvider().error("setLogWriter", e);
      }
   }

   /* (non-Javadoc)
    * @see javax.sql.CommonDataSource#setLoginTimeout(int)
    */
   @Override
   public void setLoginTimeout(int seconds) {
      try {
         _delegate.setLoginTimeout(seconds);
      } catch (SQLException e) {
         _delegate.getProvider().error("setLoginTimeout", e);
      }
   }

   /* (non-Javadoc)
    * @see javax.sql.CommonDataSource#getLoginTimeout()
    */
   @Override
   public int getLoginTimeout() {
      try {
         return _delegate.getLoginTimeout();
      } catch (SQLException e) {
         _delegate.getProvider().error("getLoginTimeout", e);
         return 0;
      }
   }

   /**
    * Reports wrapping no class at all, and unwrap returns null for any class, whatever DB2 would
    * answer.
    */
   public boolean isWrapperFor(Class<?> arg0) throws SQLException {
      return false;
   }

   public <T> T unwrap(Class<T> arg0) throws SQLException {
      return null;
   }




   /*****************************************************
    *
    * DB2 Driver Specific Methods
    *
    *****************************************************/

   public void setURL(String url) throws SQLException {
      // The URL is filtered by the delegate and recorded only as the provider's original URL; it
      // is not handed on to a DB2 setter.
      url = _delegate.configureDataSourceFromProperty(url, this);
      _delegate.getProvider().debug(null, "setURL", this, url);
      _delegate.getProvider().setOriginalUrl(url);
   }

   @Override
   public void setDataSourceName(String dataSourceName) {
      _delegate.getProvider().debug(null, "setDataSourceName", this, dataSourceName);
      super.setDataSourceName(dataSourceName);
   }

   @Override
   public void setDatabaseName(String databaseName) {
      _delegate.getProvider().debug(null, "setDatabaseName", this, databaseName);
      super.setDatabaseName(databaseName);
   }

   @Override
   public void setServerName(String serverName) {
      // The filtered name, not the raw argument, is what DB2 stores and what getOriginalUrl later
      // reads.
      serverName = _delegate.configureDataSourceFromProperty(serverName, this);
      _delegate.getProvider().debug(null, "setServerName", this, serverName);
      super.setServerName(serverName);
   }

   @Override
   public void setPortNumber(int port) {
      _delegate.getProvider().debug(null, "setPortNumber", this, port);
      super.setPortNumber(port);
   }


   /*****************************************************
    *
    * Virtualize Configuration Methods
    *
    *****************************************************/

   public void setVirtualizeMode(String virtMode) {
      // Virtualize settings live in the delegate, not in DB2, yet are set on this same object next
      // to the DB2 bean properties.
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


   /*****************************************************
    *
    * Override Super Driver Methods
    *
    *****************************************************/

   /** {@inheritDoc} */
   public Reference getReferenceSuper() throws NamingException {
      // Reaches DB2's own getReference with no delegate in between.
      return super.getReference();
   }

   /*****************************************************
    *
    * Override Super ConnectionPoolDataSource Methods
    *
    *****************************************************/
   /* (non-Javadoc)
    * @see com.ellelia.xtest.jdbc.virt.delegate.IConnectionPoolDataSourceOverride#getPooledConnectionSuper()
    */
   public PooledConnection getPooledConnectionSuper() throws SQLException {
      // Calls DB2's pool methods directly; calling getPooledConnection on this object instead
      // would go back into the delegate.
      return super.getPooledConnection();
   }

   /* (non-Javadoc)
    * @see com.ellelia.xtest.jdbc.virt.delegate.IConnectionPoolDataSourceOverride#getPooledConnectionSuper(java.lang.String, java.lang.String)
    */
   public PooledConnection getPooledConnectionSuper(String username, String password) throws SQLException {
      return super.getPooledConnection(username, password);
   }

   /*****************************************************
    * CommonDataSource Proxy Methods
    *****************************************************/

   /* (non-Javadoc)
    * @see com.ellelia.xtest.jdbc.virt.delegate.IConnectionPoolDataSourceOverride#getLogWriterSuper()
    */
   public PrintWriter getLogWriterSuper() throws SQLException {
      // Unlike the overrides above, which log and swallow the error, these log-writer and timeout
      // counterparts declare SQLException and let it reach the caller.
      return super.getLogWriter();
   }

   /* (non-Javadoc)
    * @see com.ellelia.xtest.jdbc.virt.delegate.IConnectionPoolDataSourceOverride#setLogWriterSuper(java.io.PrintWriter)
    */
   public void setLogWriterSuper(PrintWriter writer) throws SQLException {
      super.setLogWriter(writer);
   }

   /* (non-Javadoc)
    * @see com.ellelia.xtest.jdbc.virt.delegate.IConnectionPoolDataSourceOverride#setLoginTimeoutSuper(int)
    */
   public void setLoginTimeoutSuper(int timeout) throws SQLException {
      super.setLoginTimeout(timeout);
   }

   /* (non-Javadoc)
    * @see com.ellelia.xtest.jdbc.virt.delegate.IConnectionPoolDataSourceOverride#getLoginTimeoutSuper()
    */
   public int getLoginTimeoutSuper() throws SQLException {
      return super.getLoginTimeout();
   }


   /**
    * The group id is held by the delegate like the other virtualize settings.
    */
   public void setVirtualizeGroupId( String id ) {
      _delegate.setVirtualizeGroupId(id);
   }
   public String getVirtualizeGroupId() {
      return _delegate.getVirtualizeGroupId();
   }

   /**
    * Returns the provider created in the constructor.
    */
   public IConfigurationProvider getProvider() {
      return _delegate.getProvider();
   }

   public String getOriginalUrl() {
     return new StringBuilder("jdbc:db2://").append(getServerName()).append(":")
             .append(getPortNumber()).append("/").append(getDatabaseName()).toString();
   }
}
