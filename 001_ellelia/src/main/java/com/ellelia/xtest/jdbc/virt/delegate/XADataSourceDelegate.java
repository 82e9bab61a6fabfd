package com.ellelia.xtest.jdbc.virt.delegate;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IJDBCResourceCreator;
import com.ellelia.xtest.jdbc.virt.proxy.AbstractJDBCResourceCreator;
import com.ellelia.xtest.jdbc.virt.proxy.XAConnectionDelegator;
import com.ellelia.xtest.jdbc.virt.proxy.virtual.VirtXAConnection;

import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 *  XA data source delegate to proxy connection driver methods.
 */
public class XADataSourceDelegate extends AbstractDelegate implements XADataSource, Serializable {

   /** serialVersionUID */
   private static final long serialVersionUID = 5361474484331216313L;
   /**
    * Wrapped data source; every CommonDataSource call and every real connection is forwarded to
    * it, through the "Super" methods when it implements IXADataSourceOverride.
    */
   private XADataSource _original;

   /**
    * Constructor
    * @param provider
    *           connection provider
    * @param original
    *           original data source to be wrapped
    * @throws SQLException
    */
   public XADataSourceDelegate( IConfigurationProvider provider, XADataSource original ) throws SQLException {
      super( provider );

      _original = original;

      _provider.debug( "Original data source createad successgully: " + _original, "XADataSourceDelegate", this);
   }

   /**
    * Get a connection from xa data source
    * @return xa connection
    * @throws SQLException
    */
   /* (non-Javadoc)
    * @see javax.sql.XADataSource#getXAConnection()
    */
   public XAConnection getXAConnection() throws SQLException {
      // The no-argument form passes useUsername false, so the wrapped source is asked for a
      // connection without credentials.
      _provider.debug( null, "getXAConnection", this);

      return getXAConnection( null, null, false);
   }

   /**
    * Get a connection from xa data source
    * @param user
    *           the database user on whose behalf the connection is being made
    * @param password
    *           the user's password
    * @return xa connection
    * @throws SQLException
    */
   /* (non-Javadoc)
    * @see javax.sql.XADataSource#getXAConnection(java.lang.String, java.lang.String)
    */
   public XAConnection getXAConnection( String user, String password ) throws SQLException {
      _provider.debug( null, "getXAConnection", this, user, (password == null ? null : "*******"));

      // A null user means the wrapped source's no-argument getXAConnection is used, even if a
      // password was given.
      return getXAConnection( user, password, (user != null));
   }
  /**
   * Get a connection from xa data source
   * @param user
   *           the database user on whose behalf the connection is being made
   * @param password
   *           the user's password
   * @param useUsername
   *           whether to use username/password to connect to original driver
   * @return xa connection
   * @throws SQLException
   */
  private XAConnection getXAConnection( final String user, final String password, final boolean useUsername ) throws SQLException {

      // The creator only captures the credentials here; the wrapped source is asked for a real
      // connection later, when the creator builds its resource.
      IJDBCResourceCreator<XAConnection> creator = getConnectionCreator(user, password, useUsername);
      VirtXAConnection virt = new VirtXAConnection(creator, user, password, _provider);
      _provider.debug(creator, "getXAConnection", this, user, (password == null ? null : "*******"), useUsername);
      // The proxy implements only XAConnection, while the delegator also receives the
      // vendor-specific connection interfaces, the creator and the virtual connection, so calls
      // can go to either side.
      return (XAConnection) Proxy.newProxyInstance(
            Connection.class.getClassLoader(),
            new Class[] {XAConnection.class},
            new XAConnectionDelegator(_provider.getVendorSpecific().getConnectionInterfaces(), creator, virt, _provider));
  }

  private IJDBCResourceCreator<XAConnection> getConnectionCreator(final String user, final String password, final boolean useUsername) {
      return new AbstractJDBCResourceCreator<XAConnection>() {
          @Override
          protected XAConnection createResource() throws Throwable {
            XAConnection conn;

            // A wrapped source that implements IXADataSourceOverride is reached through its
            // "Super" methods, which call its superclass directly; calling its public
            // getXAConnection would lead back into this delegate.
            if (_original instanceof IXADataSourceOverride) {
               if (useUsername) {
                  conn = ((IXADataSourceOverride) _original).getXAConnectionSuper(user, password);
               } else {
                  conn = ((IXADataSourceOverride) _original).getXAConnectionSuper();
               }
            } else {
               if (useUsername) {
                  conn = _original.getXAConnection(user, password);
               } else {
                  conn = _original.getXAConnection();
               }
            }

            return conn;

          }

          // Closing before any resource was created does nothing.
          public void close() throws SQLException {
              if( _resource != null) {
                  _resource.close();
              }
          }

      };

  }



   /**
    * Get the log writer
    * @return the log writer
    * @throws SQLException on error
    */

   /* (non-Javadoc)
    * @see javax.sql.CommonDataSource#getLogWriter()
    */
   public PrintWriter getLogWriter() throws SQLException {
      _provider.debug( null, "getLogWriter", this);

      // The same "Super" routing as in createResource keeps log writer calls from coming back into
      // this delegate.
      if ( _original instanceof IXADataSourceOverride) {
         return ((IXADataSourceOverride) _original).getLogWriterSuper();
      } else {
         return _original.getLogWriter();
      }
   }


   /**
    * Sets the log writer
    * @param out the log writer
    * @throws SQLException on error
    */
   /* (non-Javadoc)
    * @see javax.sql.CommonDataSource#setLogWriter(java.io.PrintWriter)
    */
   public void setLogWriter( PrintWriter out ) throws SQLException {
      _provider.debug( null, "setLogWriter", this, out);

      if ( _original instanceof IXADataSourceOverride) {
         ((IXADataSourceOverride) _original).setLogWriterSuper( out );
      } else {
         _original.setLogWriter( out );
      }
   }


   /**
    * Sets the login timeout
    * @param seconds
    *           the login timeout
    * @throws SQLException
    *            on error
    */
   /* (non-Javadoc)
    * @see javax.sql.CommonDataSource#setLoginTimeout(int)
    */
   public void setLoginTimeout( int seconds ) throws SQLException {
      _provider.debug( null, "setLoginTimeout", this, seconds);

      if ( _original instanceof IXADataSourceOverride) {
         ((IXADataSourceOverride) _original).setLoginTimeoutSuper( seconds );
      } else {
         _original.setLoginTimeout( seconds );
      }
   }


   /**
    * Gets the login timeout
    * @return the login timeout
    * @throws SQLException
    *            on error
    */
   /* (non-Javadoc)
    * @see javax.sql.CommonDataSource#getLoginTimeout()
    */
   public int getLoginTimeout() throws SQLException {
      // In virtualize mode 2 the wrapped source is not consulted and 0 is returned, without
      // logging the call.
      if(  _provider.getVirtualizeMode() == 2) {
         return 0;
      }

      _provider.debug( null, "getLoginTimeout", this);

      if ( _original instanceof IXADataSourceOverride) {
         return ((IXADataSourceOverride) _original).getLoginTimeoutSuper();
      } else {
         return _original.getLoginTimeout();
      }
   }


   /* (non-Javadoc)
    * @see com.ellelia.xtest.jdbc.virt.delegate.AbstractDelegate#getOriginal()
    */
   @Override
   public Object getOriginal() {
      return _original;
   }

   /**
    * Always null; this delegate does not report a URL.
    */
   public String getOriginalUrl() {
      return null;
   }
}
