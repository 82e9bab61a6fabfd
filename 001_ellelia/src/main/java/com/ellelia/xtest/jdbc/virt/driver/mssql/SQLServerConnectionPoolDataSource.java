/*
 * Extends the SQL Server driver's connection-pool data source so that pooled and plain
 * connections, JNDI references and log settings are served by a ConnectionPoolDataSourceDelegate
 * built with this object. Each routed override has a Super twin that calls the driver's own
 * implementation directly. Overrides that declare no checked exception log failures through the
 * provider, then either return a fallback or rethrow the SQLException undeclared. setURL lets the
 * delegate rework the URL first and gives the full value to the driver. It keeps only the
 * DriverUrlUtil.maskUrl result for logging and as the provider's original URL.
 */
package com.ellelia.xtest.jdbc.virt.driver.mssql;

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

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.sql.PooledConnection;

public class SQLServerConnectionPoolDataSource extends com.microsoft.sqlserver.jdbc.SQLServerConnectionPoolDataSource
                implements IConnectionPoolDataSourceOverride, IReferenceableOverride, IDataSourceOverride, Serializable,
                IParasoftDataSource, IDbUrlSource 
{
  /**
   * Assigned once in the constructor; it receives this wrapper itself, so it holds a reference
   * back to the driver-level object.
   */
  private ConnectionPoolDataSourceDelegate _delegate;

  public SQLServerConnectionPoolDataSource() 
  {
    // Each instance gets its own configuration provider, and debug and error output in every
    // method below goes through it.
    IConfigurationProvider provider = ProxyDriverManager.createConfiguration();
    _delegate = new ConnectionPoolDataSourceDelegate( provider, this );

    _delegate.getProvider().debug("Parasoft JDBC Proxy Driver for SQL Server", "SQLServerDataSource", this);
    _delegate.getProvider().setParasoftDataSource( this );
  }

  @Override
  public void setURL(String url)
  {
    // Whatever the delegate returns replaces the argument; every later step uses that value.
    url = _delegate.configureDataSourceFromProperty(url, this);
    String mask = DriverUrlUtil.maskUrl(url);
    _delegate.getProvider().debug(null, "setURL", this, mask );
    // The driver receives the unmasked URL, while the debug line above and the provider's stored
    // original URL see only the masked form.
    super.setURL(url);
    _delegate.getProvider().setOriginalUrl(mask);
  }

  @Override
  public PooledConnection getPooledConnection() throws SQLException {
    return _delegate.getPooledConnection();
  }
  @Override
  public PooledConnection getPooledConnection(String user, String password) throws SQLException {
    return _delegate.getPooledConnection(user, password);
  }

  /**
   * Calls the driver's pooled-connection logic directly; calling getPooledConnection here instead
   * would route back through the delegate.
   */
  public PooledConnection getPooledConnectionSuper() throws SQLException {
    return super.getPooledConnection();
  }

  public PooledConnection getPooledConnectionSuper(String username, String password) throws SQLException {
    return super.getPooledConnection(username, password);
  }

  /**
   * Derived by DriverUrlUtil from this object, which also supplies getJDBC and getUrl as an
   * IDbUrlSource.
   */
  public String getOriginalUrl() {
    return DriverUrlUtil.getOriginalUrl( this );
  }

  public IConfigurationProvider getProvider() {
    return _delegate.getProvider();
  }

  /**
   * This and the logging and virtualize-server accessors below are pass-throughs to the delegate.
   */
  public void setVirtualizeMode(String virtMode) { 
    _delegate.setVirtualizeMode( virtMode );
  }

  public String getVirtualizeMode() { 
      return _delegate.getVirtualizeMode();
  }

  public void setLogDestinationType(String destType) {
    _delegate.setLogDestinationType( destType );
  }

  public String getLogDestinationType() {
    return _delegate.getLogDestinationType();
  }

  public void setLogFilePath(String filePath) {
    _delegate.setLogFilePath( filePath );
  }

  public String getLogFilePath() {
    return _delegate.getLogFilePath();
  }

  public void setLogLevel(int level) {
    _delegate.setLogLevel( level );
  }

  public int getLogLevel() {
    return _delegate.getLogLevel();
  }

  public void setVirtualizeServerUrl(String url) {
    _delegate.setVirtualizeServerUrl( url );
  }

  public String getVirtualizeServerUrl() {
    return _delegate.getVirtualizeServerUrl();
  }

  public void setVirtualizeServerPath(String path) {
    _delegate.setVirtualizeServerPath( path );
  }

  public String getVirtualizeServerPath() {
    return _delegate.getVirtualizeServerPath();
  }

  public void setVirtualizeGroupId(String id) {
    _delegate.setVirtualizeGroupId( id );
  }

  public String getVirtualizeGroupId() {
    return _delegate.getVirtualizeGroupId();
  }

  @Override
  public Reference getReference() 
  {
      try {
        return _delegate.getReference();
      } catch(NamingException e) {
        _delegate.getProvider().error( 
            "NamingException was thrown on getReference from DataSourceDelegate: " + e.getMessage(), e );

      }
      // Reached only after a NamingException has been logged; callers then get null instead of an
      // exception, since this override declares none.
      return null;
  }

  public Reference getReferenceSuper() throws NamingException 
  {
      return super.getReference();
  }

  /**
   * The overridden signature declares no SQLException, so failures are logged and the original
   * SQLException is rethrown without being declared.
   */
  @Override
  public Connection getConnection() 
  {
    try {
      return _delegate.getConnection();
    } catch (SQLException e) {
        _delegate.getProvider().error("SQLException from getConnection(user, passwrd)", e);
        SQLServerConnectionPoolDataSource.<RuntimeException>rethrow(e);
    }
    // Not reached, because rethrow always throws; it is here only because the compiler cannot see
    // that.
    return null;
  }

  /**
   * Because of generic erasure the cast does nothing at run time, so any Throwable, including a
   * checked SQLException, is thrown as is; the RuntimeException type argument at the call sites
   * only satisfies the compiler.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> void rethrow(Throwable t) throws T
  {
    throw (T) t;
  }

  public Connection getConnectionSuper() throws SQLException 
  {
    return super.getConnection();
  }

  @Override
  public Connection getConnection(String username, String password) 
  {
    try {
      return _delegate.getConnection(username, password);
    } catch (SQLException e) {
      _delegate.getProvider().error("SQLException from getConnection(user, passwrd)", e);
      SQLServerConnectionPoolDataSource.<RuntimeException>rethrow(e);
    }
    return null;
  }

  public Connection getConnectionSuper(String username, String password) throws SQLException 
  {
    return super.getConnection(username, password);
  }
  
  @Override
  public int getLoginTimeout() 
  {
    try {
      return _delegate.getLoginTimeout();
    } catch (SQLException e) {
      _delegate.getProvider().error( 
          "SQLException was thrown on getLoginTimeout from DataSourceDelegate: " + e.getMessage(), e );
    }
    // A fallback after a logged SQLException; in JDBC, 0 also means no timeout, so callers cannot
    // tell a failure from an unset timeout.
    return 0;
  }

  public int getLoginTimeoutSuper() throws SQLException 
  {
    return super.getLoginTimeout();
  }

  @Override
  public PrintWriter getLogWriter() 
  {
    try {
        return _delegate.getLogWriter();
    } catch (SQLException e) {
        _delegate.getProvider().error( 
            "SQLException was thrown on getLogWriter from DataSourceDelegate: " + e.getMessage(), e );
    }
    // A fallback after a logged SQLException; it matches the value returned when no log writer is
    // set.
    return null;
  }

  public PrintWriter getLogWriterSuper() throws SQLException 
  {
    return super.getLogWriter();
  }

  @Override
  public void setLoginTimeout(int seconds) 
  {
    // Logged before delegating, so the requested value is recorded even if the delegate then fails
    // and the failure is only logged.
    _delegate.getProvider().debug(null, "setLoginTimeout0", this, Integer.valueOf(seconds));
    try {
        _delegate.setLoginTimeout(seconds);
    } catch (SQLException e) {
      _delegate.getProvider().error( 
          "SQLException was thrown on setLoginTimeout from DataSourceDelegate: " + e.getMessage(), e );
    }
  }

  public void setLoginTimeoutSuper(int seconds) throws SQLException 
  {
      super.setLoginTimeout( seconds);
  }

  @Override
  public void setLogWriter(PrintWriter out) 
  {
    try {
        _delegate.setLogWriter(out);
    } catch (SQLException e) {
      _delegate.getProvider().error( 
          "SQLException was thrown on setLogWriter from DataSourceDelegate: " + e.getMessage(), e );
    }
  }

  public void setLogWriterSuper(PrintWriter out) throws SQLException 
  {
      super.setLogWriter( out);
  }

  /**
   * The fixed URL prefix this source reports through IDbUrlSource.
   */
  public String getJDBC()
  {
    return "jdbc:sqlserver://";
  }

  public String getUrl() throws SQLException
  {
    return null;
  }
}
