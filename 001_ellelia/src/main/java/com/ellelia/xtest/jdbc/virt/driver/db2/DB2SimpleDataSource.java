/*
 * Stands in for the DB2 JCC simple data source, sending getConnection calls through a
 * DataSourceDelegate bound to a configuration provider created per instance. The ...Super methods
 * call the DB2 implementation directly for connections, login timeout and log writer, so the real
 * driver stays reachable without going through the overriding getConnection methods. Bean setters
 * log their values, the server name is filtered by the delegate before DB2 stores it, and the
 * virtualize settings are kept by the delegate.
 */
package com.ellelia.xtest.jdbc.virt.driver.db2;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IParasoftDataSource;
import com.ellelia.xtest.jdbc.virt.delegate.DataSourceDelegate;
import com.ellelia.xtest.jdbc.virt.delegate.IDataSourceOverride;
import com.ellelia.xtest.jdbc.virt.delegate.IReferenceableOverride;
import com.ellelia.xtest.jdbc.virt.proxy.ProxyDriverManager;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.naming.Reference;

public class DB2SimpleDataSource extends com.ibm.db2.jcc.DB2SimpleDataSource implements IDataSourceOverride, IReferenceableOverride, IParasoftDataSource {

   private static final long            serialVersionUID = 7912673907502308202L;
   /**
    * Assigned in the constructor; the connection methods, logging setters and virtualize settings
    * all go through it.
    */
   private DataSourceDelegate _delegate;


   /**
    * The provider is created first and wrapped by the delegate. Registration comes last, since the
    * provider is reached only through _delegate.
    */
   public DB2SimpleDataSource() throws SQLException {
      // create a new configuration provider for this driver
      IConfigurationProvider provider = ProxyDriverManager.createConfiguration();

      _delegate = new DataSourceDelegate(provider, this);

      _delegate.getProvider().debug("Parasoft JDBC Proxy Driver for DB2 JCC", "DB2XADataSource", this);

      // register this data source with the configuration provider
      _delegate.getProvider().setParasoftDataSource(this);
   }


   /*****************************************************
    * DataSource Interface Methods
    *****************************************************/

   @Override
   public Connection getConnection() throws SQLException {
      // Connections come from the delegate rather than DB2.
      return _delegate.getConnection();
   }

   @Override
   public Connection getConnection(String username, String password) throws SQLException {
      return _delegate.getConnection(username, password);
   }

   /** {@inheritDoc} */
   public Reference getReferenceSuper() throws NamingException {
      // Returns null rather than DB2's reference, so a caller of this method gets no JNDI
      // reference.
      return null;
   }

   /* (non-Javadoc)
    * @see com.ellelia.xtest.jdbc.virt.delegate.IDataSourceOverride#getConnectionSuper()
    */
   public Connection getConnectionSuper() throws SQLException {
      // Direct calls to DB2's getConnection; calling getConnection on this object would return to
      // the delegate.
      return super.getConnection();
   }

   /* (non-Javadoc)
    * @see com.ellelia.xtest.jdbc.virt.delegate.IDataSourceOverride#getConnectionSuper(java.lang.String, java.lang.String)
    */
   public Connection getConnectionSuper(String username, String password) throws SQLException {
      return super.getConnection(username, password);
   }

   /*****************************************************
    * CommonDataSource Interface Methods
    *****************************************************/

   /* (non-Javadoc)
    * @see com.ellelia.xtest.jdbc.virt.delegate.IDataSourceOverride#getLoginTimeoutSuper()
    */
   public int getLoginTimeoutSuper() throws SQLException {
      // This class does not override getLoginTimeout, getLogWriter or their setters, so these
      // Super methods reach the same DB2 code as the plain calls.
      return super.getLoginTimeout();
   }

   /* (non-Javadoc)
    * @see com.ellelia.xtest.jdbc.virt.delegate.IDataSourceOverride#getLogWriterSuper()
    */
   public PrintWriter getLogWriterSuper() throws SQLException {
      return super.getLogWriter();
   }

   /* (non-Javadoc)
    * @see com.ellelia.xtest.jdbc.virt.delegate.IDataSourceOverride#setLoginTimeoutSuper(int)
    */
   public void setLoginTimeoutSuper(int seconds) throws SQLException {
      super.setLoginTimeout(seconds);
   }

   /* (non-Javadoc)
    * @see com.ellelia.xtest.jdbc.virt.delegate.IDataSourceOverride#setLogWriterSuper(java.io.PrintWriter)
    */
   public void setLogWriterSuper(PrintWriter out) throws SQLException {
      super.setLogWriter(out);
   }

   /**
    * Virtualize settings are stored by the delegate, not by DB2.
    */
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
      // The filtered name, not the raw argument, is what DB2 stores and getOriginalUrl reads.
      serverName = _delegate.configureDataSourceFromProperty(serverName, this);
      _delegate.getProvider().debug(null, "setServerName", this, serverName);
      super.setServerName(serverName);
   }

   @Override
   public void setPortNumber(int port) {
      _delegate.getProvider().debug(null, "setPortNumber", this, port);
      super.setPortNumber(port);
   }


   /**
    * Reports wrapping no class, and unwrap returns null for any class.
    */
   public boolean isWrapperFor(Class<?> clazz) throws SQLException {
      return false;
   }

   public <T> T unwrap(Class<T> clazz) throws SQLException {
      return null;
   }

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
      return new StringBuilder("jdbc:db2://").append(getServerName()).append(":").append(getPortNumber())
              .append("/").append(getDatabaseName()).toString();
   }

}
