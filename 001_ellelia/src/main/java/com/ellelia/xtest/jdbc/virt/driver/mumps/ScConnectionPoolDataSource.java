/*
 * Wraps the superclass MUMPS connection-pool data source so that connection, pooled-connection,
 * reference, log-writer and login-timeout requests go through a ConnectionPoolDataSourceDelegate
 * built in the constructor. The virtualize and logging settings are stored on that delegate. The
 * *Super methods call the superclass directly, which gives anything holding this object, such as
 * the delegate it is handed, a route to the real driver that does not loop back through these
 * overrides. getOriginalUrl rebuilds a URL from the superclass's individual connection properties.
 */
package com.ellelia.xtest.jdbc.virt.driver.mumps;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IParasoftDataSource;
import com.ellelia.xtest.jdbc.virt.delegate.ConnectionPoolDataSourceDelegate;
import com.ellelia.xtest.jdbc.virt.delegate.IConnectionPoolDataSourceOverride;
import com.ellelia.xtest.jdbc.virt.delegate.IDataSourceOverride;
import com.ellelia.xtest.jdbc.virt.delegate.IReferenceableOverride;
import com.ellelia.xtest.jdbc.virt.proxy.ProxyDriverManager;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.sql.PooledConnection;

public class ScConnectionPoolDataSource extends sanchez.jdbc.pool.ScConnectionPoolDataSource implements IConnectionPoolDataSourceOverride, IDataSourceOverride, IReferenceableOverride, IParasoftDataSource
{
  private static final long serialVersionUID = -2116710613309569864L;

  /**
   * Created once in the constructor and never reassigned; it owns the configuration provider that
   * the debug logging, URL recording and virtualize settings all go through.
   */
  private ConnectionPoolDataSourceDelegate _delegate;

  public ScConnectionPoolDataSource()
    throws SQLException
  {
    IConfigurationProvider configuration = ProxyDriverManager.createConfiguration();
    _delegate = new ConnectionPoolDataSourceDelegate(configuration, this);
    _delegate.getProvider().debug( "Parasoft JDBC Proxy Driver for MUMPS", "ScConnectionPoolDataSource", this);
    // The provider is told which data source it serves only after the delegate exists, because the
    // provider itself is reached through the delegate.
    _delegate.getProvider().setParasoftDataSource(this);
  }

  @Override
  public PooledConnection getPooledConnection()
    throws SQLException
  {
    return _delegate.getPooledConnection();
  }

  @Override
  public PooledConnection getPooledConnection(String user, String password)
    throws SQLException
  {
    return _delegate.getPooledConnection(user, password);
  }
  
  @Override
  public Connection getConnection()
    throws SQLException
  {
    return _delegate.getConnection();
  }

  @Override
  public Connection getConnection(String username, String password)
    throws SQLException
  {
    return _delegate.getConnection(username, password);
  }

  @Override
  public Reference getReference()
    throws NamingException
  {
    return _delegate.getReference();
  }
  
  @Override
  public PrintWriter getLogWriter()
    throws SQLException
  {
    return _delegate.getLogWriter();
  }
  
  @Override
  public void setLogWriter(PrintWriter out)
    throws SQLException
  {
    _delegate.setLogWriter(out);
  }

  @Override
  public void setLoginTimeout(int seconds)
    throws SQLException
  {
    _delegate.setLoginTimeout(seconds);
  }
  
  @Override
  public int getLoginTimeout()
    throws SQLException
  {
    return _delegate.getLoginTimeout();
  }

  /**
   * Reports no wrapped interface for any argument; unwrap likewise returns null for any class.
   */
  public boolean isWrapperFor(Class clazz) throws SQLException {
    return false;
  }

  public Object unwrap(Class clazz) throws SQLException
  {
    return null;
  }
  
  @Override
  public void setURL(String url) throws SQLException
  {
    // The delegate may replace the URL using configured properties. Both the superclass and the
    // provider receive the returned value rather than the argument. Configuring first means the
    // driver sees the final URL.
    url = _delegate.configureDataSourceFromProperty(url, this);
    _delegate.getProvider().debug( null, "setURL", this, url);
    super.setURL(url);
    // The unmasked URL is recorded as the original one.
    _delegate.getProvider().setOriginalUrl(url);
  }

  /**
   * The virtualize and logging properties are held only by the delegate, and the superclass never
   * sees them; each getter returns what the delegate stores.
   */
  public void setVirtualizeMode(String virtMode)
  {
    _delegate.setVirtualizeMode(virtMode);
  }

  public String getVirtualizeMode()
  {
    return _delegate.getVirtualizeMode();
  }

  public void setLogDestinationType(String destType)
  {
    _delegate.setLogDestinationType(destType);
    
  }
  
  public String getLogDestinationType()
  {
    return _delegate.getLogDestinationType();
  }

  public void setLogFilePath(String filePath)
  {
    _delegate.setLogFilePath(filePath);
  }

  public String getLogFilePath()
  {
    return _delegate.getLogFilePath();
  }

  public void setLogLevel(int level)
  {
    _delegate.setLogLevel(level);
  }

  public int getLogLevel()
  {
    return _delegate.getLogLevel();
  }

  public void setVirtualizeServerUrl(String url)
  {
    _delegate.setVirtualizeServerUrl(url);
  }
  
  /**
   * Gets the URL of the virtualize server.
   */
  public String getVirtualizeServerUrl() {
    return _delegate.getVirtualizeServerUrl();
  }

  public void setVirtualizeServerPath(String path)
  {
    _delegate.setVirtualizeServerPath(path);
  }

  public String getVirtualizeServerPath()
  {
    return _delegate.getVirtualizeServerPath();
  }

  public void setVirtualizeGroupId(String id)
  {
    _delegate.setVirtualizeGroupId(id);
    
  }

  
  public String getVirtualizeGroupId()
  {
    return _delegate.getVirtualizeGroupId();
  }
  
  /**
   * Returns the same provider instance that the constructor registered this object with.
   */
  public IConfigurationProvider getProvider()
  {
    return _delegate.getProvider();
  }

  /**
   * The *Super methods bypass the delegating overrides above and call the superclass directly, so
   * code already routed through the delegate can reach the driver without recursing.
   */
  public Reference getReferenceSuper() throws NamingException
  {
    return super.getReference();
  }

  public Connection getConnectionSuper() throws SQLException
  {
    return super.getConnection();
  }

  public Connection getConnectionSuper(String username, String password) throws SQLException
  {
    return super.getConnection(username, password);
  }

  public PooledConnection getPooledConnectionSuper() throws SQLException
  {
    return super.getPooledConnection();
  }

  public PooledConnection getPooledConnectionSuper(String username, String password) throws SQLException
  {
    return super.getPooledConnection(username, password);
  }

  public PrintWriter getLogWriterSuper() throws SQLException
  {
    return super.getLogWriter();
  }

  public void setLogWriterSuper(PrintWriter writer) throws SQLException
  {
    super.setLogWriter(writer);
  }

  public void setLoginTimeoutSuper(int timeout) throws SQLException
  {
    super.setLoginTimeout(timeout);
  }

  public int getLoginTimeoutSuper() throws SQLException
  {
    return super.getLoginTimeout();
  }

  public String getOriginalUrl()
  {
    try {
      return "jdbc:mumps://" + getServerName() + ":" + getPortNumber() + "/" + getDatabaseName();
    }
    catch(SQLException e){}
    return "jdbc:mumps";
  }
}
