/*
 * Extends the SQL Server driver's plain data source so that connections, JNDI references and log
 * settings are served by a DataSourceDelegate built with this object. Each routed override is
 * paired with a Super method that calls the driver's own implementation and skips the delegate.
 * Overrides without a throws clause log failures through the provider; connection failures are
 * rethrown undeclared, while the rest return null or 0. setURL passes the full URL to the driver
 * but keeps only the masked form for logs and as the provider's original URL.
 */
package com.ellelia.xtest.jdbc.virt.driver.mssql;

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

import javax.naming.NamingException;
import javax.naming.Reference;

public class SQLServerDataSource extends com.microsoft.sqlserver.jdbc.SQLServerDataSource implements IDataSourceOverride, 
                                            Serializable, IReferenceableOverride, IParasoftDataSource, IDbUrlSource 
{
  /**
   * Assigned once in the constructor and given this wrapper, so it holds a reference back to the
   * driver-level object.
   */
  private DataSourceDelegate _delegate;

  public SQLServerDataSource() 
  {
    // Each instance gets its own configuration provider; all debug and error output below goes
    // through it.
    IConfigurationProvider provider = ProxyDriverManager.createConfiguration();
    _delegate = new DataSourceDelegate( provider, this );

    _delegate.getProvider().debug("Parasoft JDBC Proxy Driver for SQL Server", "SQLServerDataSource", this);
    _delegate.getProvider().setParasoftDataSource( this );
  }

  @Override
  public void setURL(String url)
  {
    // The delegate's return value replaces the argument, so later steps use the reworked URL
    // rather than the one passed in.
    url = _delegate.configureDataSourceFromProperty(url, this);
    String mask = DriverUrlUtil.maskUrl(url);
    _delegate.getProvider().debug(null, "setURL", this, mask );
    // The driver gets the unmasked URL; only the DriverUrlUtil.maskUrl result reaches the debug
    // log and the provider.
    super.setURL(url);
    _delegate.getProvider().setOriginalUrl(mask);
  }

  /**
   * Derived by DriverUrlUtil from this object acting as an IDbUrlSource, with getJDBC and getUrl
   * as inputs.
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
      // Reached only after a logged NamingException; the caller gets null because this override
      // declares no exception.
      return null;
  }

  public Reference getReferenceSuper() throws NamingException 
  {
      return super.getReference();
  }

  /**
   * SQLException cannot be declared by this override's signature, so it is logged and rethrown
   * without a declaration.
   */
  @Override
  public Connection getConnection() 
  {
    try {
      return _delegate.getConnection();
    } catch (SQLException e) {
        _delegate.getProvider().error("SQLException from getConnection(user, passwrd)", e);
        // The SQLException itself, not a wrapper, reaches the caller despite the missing throws
        // clause.
        SQLServerDataSource.<RuntimeException>throwUndeclared(e);
    }
    return null;
  }

  /**
   * Reaches the driver's own connection logic directly; calling getConnection here would go back
   * through the delegate.
   */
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
      SQLServerDataSource.<RuntimeException>throwUndeclared(e);
    }
    return null;
  }

  public Connection getConnectionSuper(String username, String password) throws SQLException 
  {
    return super.getConnection(username, password);
  }

  /**
   * Erasure makes the cast a no-op, so the checked exception is thrown unchanged; the
   * RuntimeException type argument at the call sites only satisfies the compiler.
   */
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> void throwUndeclared(Throwable t) throws E
  {
    throw (E) t;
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
    // A fallback after a logged SQLException; 0 is also JDBC's value for no timeout, so the two
    // cases look the same to callers.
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
    return null;
  }

  public PrintWriter getLogWriterSuper() throws SQLException 
  {
    return super.getLogWriter();
  }

  @Override
  public void setLoginTimeout(int seconds) 
  {
    // Logged before delegating, so the requested timeout is recorded even if the delegate fails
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
