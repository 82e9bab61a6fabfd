package com.ellelia.xtest.common.services;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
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
          // is unwrapped here so the original exception is handled or rethrown.
          return method.invoke( service, args );
        } catch( InvocationTargetException ite ) {
          Throwable cause = ite.getCause();
          if( cause instanceof Error ) {
            Logger.getLogger().error( (Error)cause );
          } else if( cause instanceof RuntimeException ) {
            Logger.getLogger().error( (RuntimeException)cause );
          } else {
            throw cause;
          }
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

    // Interfaces declared by the service class and by its superclasses are proxied.
    return (T) Proxy.newProxyInstance( service.getClass().getClassLoader(),
      getAllInterfaces( service.getClass() ), invHandler );
  }

  private static Class<?>[] getAllInterfaces( Class<?> clazz ) {
    Set<Class<?>> result = new LinkedHashSet<Class<?>>();
    for( Class<?> c = clazz; c != null; c = c.getSuperclass() ) {
      result.addAll( Arrays.asList( c.getInterfaces() ) );
    }
    return result.toArray( new Class<?>[result.size()] );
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
