/*
 * Handles every call on a proxied XAConnection, logging each call through the configuration
 * provider before deciding where it goes. A getConnection call gets a fresh virtual connection
 * from the vendor-specific helper. That connection receives a creator whose createResource runs
 * the real getConnection through the parent's invoke, and both are wrapped in a new Connection
 * proxy driven by ConnectionDelegator. Other calls go to the virtual XA connection when the
 * virtualize mode is 2 or 4, and otherwise to the real object through the parent.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IJDBCResourceCreator;
import com.ellelia.virtualize.config.jdbc.IVirtConnection;
import com.ellelia.xtest.jdbc.virt.proxy.event.DefaultProxyPooledOrXAConnectionListener;
import com.ellelia.xtest.jdbc.virt.proxy.virtual.VirtXAConnection;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.XAConnection;

/**
 * Method delegator of JDBC XAConnection implementor performing JDBC proxy logging.
 */
@SuppressWarnings("nls") 
public class XAConnectionDelegator extends Delegator {

  /**
   * Passed to the parent as the interface list for every instance.
   */
  private static final Class< ? >[] _XACONNECTION_INTERFACE = new Class< ? >[] { XAConnection.class };

  /**
   * Matched by method name only, so every getConnection overload is wrapped.
   */
  private static final String _GET_CONNECITON_M = "getConnection";

  /**
   * Virtual XA connection that receives calls other than getConnection in modes 2 and 4.
   */
  private VirtXAConnection _virt;

  public XAConnectionDelegator( Class< ? >[] connectionInterfaces, IJDBCResourceCreator<XAConnection> creator,
                                 VirtXAConnection virt, IConfigurationProvider provider ) {
    super(_XACONNECTION_INTERFACE, creator, provider);
    // Attaches a listener built from the provider's JDBC proxy loggers during construction, before
    // any call can reach invoke.
    addProxyListener( new DefaultProxyPooledOrXAConnectionListener(provider.getJDBCProxyLoggers()) );
    _virt = virt;
  }

  @Override
  public Object invoke( Object proxy, final Method m, final Object[] args ) throws Throwable {
    final String methodName = m.getName();
    // Logging happens for every method, including getConnection, before any routing.
    _provider.debug( null, methodName, this, args );

    // getConnection() returns a proxied connection backed by a virtual connection
    if( methodName.equals( _GET_CONNECITON_M ) ) {
      final IJDBCResourceCreator<Connection> creator = getConnectionCreator( proxy, m, args );
      // A new virtual connection is created for each getConnection call rather than reused.
      final IVirtConnection virt = _provider.getVendorSpecific().createVirtConnection(_provider);
      // The same creator object goes to both the virtual connection and the ConnectionDelegator
      // below.
      virt.setResourceCreator( creator );
      final Class<?>[] connectionInterfaces = _provider.getVendorSpecific().getConnectionInterfaces( );
      // The first vendor interface supplies the class loader, so the interface array must not be
      // empty or an ArrayIndexOutOfBoundsException is thrown.
      return (Connection) Proxy.newProxyInstance( connectionInterfaces[0].getClassLoader(),
                                                  connectionInterfaces,
                                                  new ConnectionDelegator( creator, virt,  _provider ) );
    }

    final int mode = _provider.getVirtualizeMode();
    // in modes 2 and 4, replace with virtual object
    if (mode == 2 || mode == 4) {
      return invokeVirt( _virt, m, args );
    }

    // All other modes forward the call to the real object through the parent's logging invoke.
    return super.invoke( proxy, m, args );
  }

  /**
   * Lets the anonymous creator call the parent's invoke directly and skip this class's routing.
   * Going through invoke instead would hit the getConnection branch and wrap the result again.
   */
  private Object invokeSuper( Object proxy, Method m, Object[] args ) throws Throwable {
    return super.invoke(proxy, m, args);
  }

  private IJDBCResourceCreator<Connection> getConnectionCreator(final Object proxy, final Method m, final Object[] args) {
    return new AbstractJDBCResourceCreator<Connection>() {
      @Override
      protected Connection createResource()
        throws Throwable {
        // Proxy, method and arguments are captured from the original getConnection call, so the
        // real connection opens with the caller's arguments.
        return (Connection)invokeSuper( proxy, m, args );
      }

      public void close() throws SQLException {
        // Closing before the resource was ever created does nothing.
        if( _resource != null )
          _resource.close();
      }
    };
  }

  @Override
  protected Integer proxyHashCode(Object proxy) {
    return super.proxyHashCode(proxy);
  }

  @Override
  protected Boolean proxyEquals(Object proxy, Object other) {
    return super.proxyEquals(proxy, other);
  }

  @Override
  protected String proxyToString(Object proxy) {
    return super.proxyToString(proxy);
  }
}
