/*
 * Presents Derby's embedded XA data source as a proxy data source: the constructor builds a
 * configuration provider, wraps a fresh Derby EmbeddedXADataSource in an XADataSourceDelegate and
 * registers this object with that provider. Connection, XA connection, JNDI reference,
 * object-factory, log-writer and timeout calls all go through the delegate. The Derby bean setters
 * log through the provider and then write straight onto the wrapped Derby object. The database
 * name set there is what getOriginalUrl later turns into a jdbc:derby: URL.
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
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.spi.ObjectFactory;
import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 * Wrapper for the Derby EmbeddedXADataSource DataSource
 */
public class EmbeddedXADataSource implements XADataSource, DataSource, Referenceable, Serializable, ObjectFactory, IParasoftDataSource
{
  private static final long serialVersionUID = 5400056904029539408L;

  /**
   * Created once in the constructor and never replaced; it owns both the wrapped Derby data
   * source, which getOriginal reads back, and the configuration provider that every setter logs
   * through.
   */
  final private XADataSourceDelegate _delegate;

  /**
   * Construct a new EmbeddedXADataSource wrapping a new Derby EmbeddedXADataSource.
   * 
   * @throws SQLException
   */
  public EmbeddedXADataSource() throws SQLException
  {
    // Each instance gets its own provider from ProxyDriverManager; after this it is reached only
    // through _delegate.getProvider().
    IConfigurationProvider provider = ProxyDriverManager.createConfiguration();

    org.apache.derby.jdbc.EmbeddedXADataSource original = new org.apache.derby.jdbc.EmbeddedXADataSource();
    _delegate = new XADataSourceDelegate( provider, original );

    _delegate.getProvider().debug("Parasoft JDBC Proxy Driver For Derby", "EmbeddedXADataSource", this);
    // Registration comes last, after _delegate is assigned, so any call the provider makes back
    // into this wrapper finds the delegate already in place.
    _delegate.getProvider().setParasoftDataSource( this );
  }

  /* (non-Javadoc)
   * @see javax.naming.spi.ObjectFactory#getObjectInstance(java.lang.Object, javax.naming.Name, javax.naming.Context, java.util.Hashtable)
   */
  public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws Exception
  {
    return _delegate.getObjectInstance( obj, name, nameCtx, environment );
  }

  /* (non-Javadoc)
   * @see javax.sql.XADataSource#getXAConnection()
   */
  public XAConnection getXAConnection() throws SQLException
  {
    return _delegate.getXAConnection();
  }

  /* (non-Javadoc)
   * @see javax.sql.XADataSource#getXAConnection(java.lang.String, java.lang.String)
   */
  public XAConnection getXAConnection(String user, String password) throws SQLException
  {
    return _delegate.getXAConnection(user, password);
  }

  /* (non-Javadoc)
   * @see javax.sql.DataSource#getConnection()
   */
  public Connection getConnection() throws SQLException
  {
    // Plain connections also come from the delegate rather than from the Derby object directly, so
    // they take the same path as the XA variants above.
    return _delegate.getConnection();
  }

  /* (non-Javadoc)
   * @see javax.sql.DataSource#getConnection(java.lang.String, java.lang.String)
   */
  public Connection getConnection(String username, String password) throws SQLException
  {
    return _delegate.getConnection(username, password);
  }

  /* (non-Javadoc)
   * @see javax.naming.Referenceable#getReference()
   */
  public Reference getReference() throws NamingException
  {
    return _delegate.getReference();
  }

  /* (non-Javadoc)
   * @see javax.sql.CommonDataSource#getLogWriter()
   */
  public PrintWriter getLogWriter() throws SQLException
  {
    return _delegate.getLogWriter();
  }

  /* (non-Javadoc)
   * @see javax.sql.CommonDataSource#setLogWriter(java.io.PrintWriter)
   */
  public void setLogWriter(PrintWriter out) throws SQLException
  {
    _delegate.setLogWriter( out );
  }

  /* (non-Javadoc)
   * @see javax.sql.CommonDataSource#setLoginTimeout(int)
   */
  public void setLoginTimeout(int seconds) throws SQLException
  {
    _delegate.setLoginTimeout( seconds );
  }

  /* (non-Javadoc)
   * @see javax.sql.CommonDataSource#getLoginTimeout()
   */
  public int getLoginTimeout() throws SQLException
  {
    return _delegate.getLoginTimeout();
  }

  /* (non-Javadoc)
   * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
   */
  public boolean isWrapperFor(Class<?> iface) throws SQLException
  {
    // We are only a wrapper for the Parasoft JDBC Proxy driver and not for the underlying Derby driver.
    return false;
  }

  /* (non-Javadoc)
   * @see java.sql.Wrapper#unwrap(java.lang.Class)
   */
  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    // We are only a wrapper for the Parasoft JDBC Proxy driver and not for the underlying Derby driver.
    return null;
  }

  /* (non-Javadoc)
   * @see org.apache.derby.jdbc.EmbeddedDataSource#setDataSourceName(java.lang.String)
   */
  public void setDataSourceName(String dataSourceName)
  {
    _delegate.getProvider().debug( (java.lang.String) null, "setDataSourceName", this, dataSourceName );
    // Derby bean properties bypass the delegate: each setter logs the call through the provider
    // and then sets the value on the wrapped Derby object.
    getOriginal().setDataSourceName( dataSourceName );
  }

  /* (non-Javadoc)
   * @see org.apache.derby.jdbc.EmbeddedDataSource#setDescription(java.lang.String)
   */
  public void setDescription(String description)
  {
    _delegate.getProvider().debug( (java.lang.String) null, "setDescription", this, description );
    getOriginal().setDescription( description );
  }

  /* (non-Javadoc)
   * @see org.apache.derby.jdbc.EmbeddedDataSource#setConnectionAttributes(java.lang.String)
   */
  public void setConnectionAttributes(String connectionAttributes)
  {
    _delegate.getProvider().debug( (java.lang.String) null, "setConnectionAttributes", connectionAttributes );
    getOriginal().setConnectionAttributes( connectionAttributes );
  }

  /* (non-Javadoc)
   * @see org.apache.derby.jdbc.EmbeddedDataSource#setDatabaseName(java.lang.String)
   */
  public void setDatabaseName(String databaseName)
  {
    _delegate.getProvider().debug( (java.lang.String) null, "setDatabaseName", this, databaseName );
    // The bare database name is recorded as the provider's original URL before the Derby object is
    // updated; no jdbc:derby: prefix is added here, unlike in getOriginalUrl.
    _delegate.getProvider().setOriginalUrl( databaseName );
    getOriginal().setDatabaseName( databaseName );

  }

  /* (non-Javadoc)
   * @see org.apache.derby.jdbc.EmbeddedDataSource#setUser(java.lang.String)
   */
  public void setUser(String user)
  {
    _delegate.getProvider().debug( (java.lang.String) null, "setUser", this, user );
    getOriginal().setUser( user );
  }

  /* (non-Javadoc)
   * @see com.ellelia.virtualize.config.jdbc.IParasoftDataSource#setVirtualizeMode(java.lang.String)
   */
  public void setVirtualizeMode(String virtMode)
  {
    // This and the logging and virtualize-server accessors below are pass-throughs to the
    // delegate; the Derby object is not touched by them.
    _delegate.setVirtualizeMode( virtMode );
  }

  /* (non-Javadoc)
   * @see com.ellelia.virtualize.config.jdbc.IParasoftDataSource#getVirtualizeMode()
   */
  public String getVirtualizeMode()
  {
    return _delegate.getVirtualizeMode();
  }

  public void setLogDestinationType(String destType)
  {
    _delegate.setLogDestinationType( destType );
  }

  public String getLogDestinationType()
  {
    return _delegate.getLogDestinationType();
  }

  public void setLogFilePath(String filePath)
  {
    _delegate.setLogFilePath( filePath );
  }

  public String getLogFilePath()
  {
    return _delegate.getLogFilePath();
  }

  public void setLogLevel(int level)
  {
    _delegate.setLogLevel( level );
  }

  public int getLogLevel()
  {
    return _delegate.getLogLevel();
  }

  public void setVirtualizeServerUrl(String url)
  {
    _delegate.setVirtualizeServerUrl( url );
  }

  public String getVirtualizeServerUrl()
  {
    return _delegate.getVirtualizeServerUrl();
  }

  public void setVirtualizeServerPath(String path)
  {
    _delegate.setVirtualizeServerPath( path );
  }

  public String getVirtualizeServerPath()
  {
    return _delegate.getVirtualizeServerPath();
  }

  public void setVirtualizeGroupId(String id)
  {
    _delegate.setVirtualizeGroupId( id );
  }

  public String getVirtualizeGroupId()
  {
    return _delegate.getVirtualizeGroupId();
  }

  /**
   * The same provider that was created in the constructor and that the setters' debug calls use.
   */
  public IConfigurationProvider getProvider()
  {
    return _delegate.getProvider();
  }

  public String getOriginalUrl()
  {
    org.apache.derby.jdbc.EmbeddedXADataSource original = getOriginal();
    // Built from the Derby object's current database name; for example, memory:testdb gives
    // jdbc:derby:memory:testdb.
    return "jdbc:derby:" + original.getDatabaseName();
  }

  /**
   * @return the wrapped Derby data source
   */
  private org.apache.derby.jdbc.EmbeddedXADataSource getOriginal()
  {
    // The cast holds because the constructor gave the delegate a Derby EmbeddedXADataSource and
    // the field is final.
    return (org.apache.derby.jdbc.EmbeddedXADataSource) _delegate.getOriginal();
  }

  /**
   * Comes from the delegate; an SQLFeatureNotSupportedException it raises reaches the caller
   * unchanged.
   */
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    return _delegate.getParentLogger();
  }
}
