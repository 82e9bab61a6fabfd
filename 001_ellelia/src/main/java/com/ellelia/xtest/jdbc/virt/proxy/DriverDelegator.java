/*
 * Proxies a JDBC Driver so that connect returns a virtualized connection delegate instead of the
 * raw connection. The real driver is held in a DriverResource. Every call other than connect goes
 * through invokeNoLog, which skips the methodInvoked/methodFinished listener callbacks. For
 * connect, the masked URL is stored on the provider and vendor settings are chosen from the URL. A
 * JDBCProxyDriver delegate is then built around a creator that opens the real connection on first
 * use.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IJDBCResourceCreator;
import com.ellelia.xtest.jdbc.virt.driver.JDBCProxyDriver;
import com.ellelia.xtest.jdbc.virt.proxy.event.DefaultProxyDriverListener;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;

/**
 * {@link InvocationHandler} for proxying {@link Driver} resources.
 */
@SuppressWarnings("nls")
public class DriverDelegator extends Delegator {
  private static final Class<?>[] _DRIVER_INTERFACE = { Driver.class };
  // METHODS
  private static final String _CONNECT_M = "connect";

  /**
   * @param driver
   * @param provider
   */
  public DriverDelegator(Driver driver, IConfigurationProvider provider) {
    // DriverResource returns the same driver on every get and ignores close, so the real driver
    // stays in use for this handler's lifetime.
    super(_DRIVER_INTERFACE, new DriverResource(driver), provider);
    addProxyListener(new DefaultProxyDriverListener(provider.getJDBCProxyLoggers()));
  }

  /**
   * @return {@link IConfigurationProvider}
   */
  public IConfigurationProvider getProvider() {
    return super._provider;
  }

  /**
   * Set the provider.
   * 
   * @param provider
   */
  public void setConfigurationProvider(IConfigurationProvider provider) {
    // Replaces the shared provider before the lookup below, so a JDBCProxyDriver underneath
    // receives the new one.
    this._provider = provider;
    try {
      //set the configuration provider on the underlying driver if we are dealing with a proxy
      Object driver = _creator.get(_provider);
      // Only a JDBCProxyDriver receives the provider; any other driver type is left unchanged.
      if (driver instanceof JDBCProxyDriver) {
        ((JDBCProxyDriver) driver).setConfigurationProvider(_provider);
      }
    }
    catch (SQLException e) {
      // ignore
    }
  }

  /**
   * @see com.ellelia.xtest.jdbc.virt.proxy.Delegator#invoke(java.lang.Object, java.lang.reflect.Method, java.lang.Object[])
   */
  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    String methodname = method.getName();
    _provider.debug(null, methodname, this, args);

    // When the proxy is itself a JDBCProxyDriver, connect is forwarded unchanged to the real
    // driver.
    if (methodname.equals(_CONNECT_M) && !(proxy instanceof JDBCProxyDriver)) {
      // Following Driver.connect(String, Properties), args[0] is the URL.
      _provider.setOriginalUrl(JDBCProxyDriver.getMaskedUrl((String) args[0]));
      JDBCProxyDriver.setVendorSpecific((String) args[0], _provider);
      // The captured args keep the caller's URL and properties for the real connect, which runs
      // only when the creator's get is first called.
      IJDBCResourceCreator<Connection> con = getCreator(proxy, method, args);
      return JDBCProxyDriver.getDelegate(_provider, con);
    }
    return super.invokeNoLog(proxy, method, args);
  }

  private IJDBCResourceCreator<Connection> getCreator(final Object proxy, final Method method, final Object[] args) {
    return new IJDBCResourceCreator<Connection>() {
      private Connection _con;

      public Connection get(IConfigurationProvider provider) throws SQLException {
        if (_con == null) {
          try {
            // Failures are wrapped in an SQLException carrying the original as its cause.
            _con = (Connection) invokeNoLog(proxy, method, args);
          }
          catch (Throwable thr) {
            provider.debug("Error creating driver resource. ", thr);
            SQLException sqle = new SQLException(thr.getMessage());
            sqle.initCause(thr);
            throw sqle;
          }
        }
        return _con;
      }

      public void close() throws SQLException {
        if (_con != null) {
          _con.close();
        }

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
