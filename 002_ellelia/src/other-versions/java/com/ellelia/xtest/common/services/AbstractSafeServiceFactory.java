package com.ellelia.xtest.common.services;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

/**
 * This abstract factory wraps all services it creates by a dynamic proxy that logs errors in safe mode.
 */
public abstract class AbstractSafeServiceFactory<
  T extends IParasoftService, C extends IParasoftServiceContext>
  extends AbstractCachedServiceFactory<T, C> {

  /**
   * Weak keys let proxies be dropped once a context is collected, keyed by context equality.
   */
  private final Map<C, T> _proxyCache = new WeakHashMap<C, T>();

  private static final String SAFE_MODE_KEY = "safe.mode";

  @Override
  public T getService( C context ) {
    // When safe mode is off, the raw service is returned and nothing goes into the proxy cache.
    if( !isSafeMode( context ) ) {
      return getServiceUnsafe( context );
    }

    // The lock ensures only one proxy is built and cached per context.
    synchronized( _proxyCache ) {
      T result = _proxyCache.get( context );
      if( result == null ) {
        T proxied = super.getService( context );
        if( proxied != null ) {
          result = getServiceProxy( proxied );
          _proxyCache.put( context, result );
        }
      }
      return result;
    }
  }

  @Override
  public void disposeService( C context ) {
    // The proxy is dropped before the underlying service is disposed, all under the same lock.
    synchronized( _proxyCache ) {
      _proxyCache.remove( context );
      super.disposeService( context );
    }
  }

  // //////////////////////////////////////////////////////////////////////

  public T getServiceUnsafe( C context ) {
    return super.getService( context );
  }

  /**
   * Returns dynamic proxy that delegates all methods to the original service, but in case of
   * runtime exceptions or errors raised by the invocation, it logs the fact (and not throws it outside).
   */
  private T getServiceProxy( final T service ) {
    InvocationHandler invHandler = new InvocationHandler() {
      public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable {
        try {
          // Reflection wraps exceptions thrown by the service in InvocationTargetException, which
          // is neither Error nor RuntimeException, so it propagates.
          return method.invoke( service, args );
        } catch( Error err ) {
          Logger.getLogger().error( err );
        } catch( RuntimeException re ) {
          Logger.getLogger().error( re );
        }
        // A swallowed failure yields null. For primitive return types, the proxy then throws
        // NullPointerException.
        return null;
      }


      @Override
      public String toString() {
        return new StringBuilder( service.getClass().getName() ).append( '$' )
          .append( System.identityHashCode( service ) ).toString();
      }
    };

    // Only interfaces directly declared by the service class are proxied. Interfaces from
    // superclasses are not included.
    return (T) Proxy.newProxyInstance( service.getClass().getClassLoader(), service.getClass()
      .getInterfaces(), invHandler );
  }

  /**
   * Safe mode is turned off only if the value at <code>SAFE_MODE_KEY</code> key is
   * <code>false</code> (case insensitive). Otherwise, it is turned on.
   *
   * @return safe mode switch, by default <code>true</code>.
   */
  public static boolean isSafeMode( IParasoftServiceContext context ) {
    return isSafeMode( context.getPreferences() );
  }

  /**
   * Safe mode is turned off only if the value at <code>SAFE_MODE_KEY</code> key is
   * <code>false</code> (case insensitive). Otherwise, it is turned on.
   *
   * @return safe mode switch, by default <code>true</code>.
   */
  public static boolean isSafeMode( Properties preferences ) {
    if( preferences != null ) {
      String sSafeMode = preferences.getProperty( SAFE_MODE_KEY );
      // Only a case-insensitive "false" turns safe mode off. Missing or any other value keeps it
      // on.
      if( sSafeMode != null && "false".equalsIgnoreCase( sSafeMode ) ) {
        return false;
      }
    }
    return true;
  }
}
