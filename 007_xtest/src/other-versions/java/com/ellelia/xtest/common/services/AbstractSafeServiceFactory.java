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

public abstract class AbstractSafeServiceFactory<T extends IParasoftService, C extends IParasoftServiceContext>
    extends
      AbstractCachedServiceFactory<T, C> {

  /**
   * Proxies are held weakly per context, so a proxy can be dropped once its context is no longer
   * reachable.
   */
  private final Map<C, T> _proxyCache = new WeakHashMap<C, T>();

  @Override
  public T getService( final C context ) {
    // Safe mode is on unless the context preferences set "safe.mode" to "false". In that case the
    // raw service is returned with no proxy.
    if( !isSafeMode( context ) ) {
      return getServiceUnsafe( context );
    }

    synchronized( _proxyCache ) {
      T result = _proxyCache.get( context );
      if( result == null ) {
        final T baseService = super.getService( context );
        if( baseService != null ) {
          result = getServiceProxy( baseService );
          _proxyCache.put( context, result );
        }
      }
      return result;
    }
  }

  @Override
  public void disposeService( C context ) {
    synchronized( _proxyCache ) {
      // The proxy is removed under the same lock before the underlying service is disposed. This
      // prevents a concurrent getService from handing out a proxy to a disposed service.
      _proxyCache.remove( context );
      super.disposeService( context );
    }
  }

  // We return T even if the actual service implements more interfaces
  @SuppressWarnings( "unchecked" )
  public T getServiceUnsafe( C context ) {
    // The unchecked cast is done in the AbstractCachedServiceFactory class
    return super.getService( context );
  }

  // We return T even if the actual service implements more interfaces
  @SuppressWarnings( "unchecked" )
  private T getServiceProxy( final T service ) {
    InvocationHandler invHandler = new InvocationHandler() {
      @Override
      public Object invoke( Object proxy, Method method, Object[] aArgs )
          throws Throwable
      {
        try {
          // Exceptions thrown by the service reach this code wrapped in InvocationTargetException,
          // which is unwrapped: its Errors and RuntimeExceptions are logged like those of the
          // reflective call itself and answered with null, any other exception is passed on as
          // itself. For a primitive return type that null makes the proxy call throw
          // NullPointerException.
          return method.invoke( service, aArgs );
        }
        catch( InvocationTargetException ite ) {
          Throwable cause = ite.getCause();
          if( cause instanceof Error ) {
            Logger.getLogger().error( (Error)cause );
          }
          else if( cause instanceof RuntimeException ) {
            Logger.getLogger().error( (RuntimeException)cause );
          }
          else {
            throw cause;
          }
        }
        catch( Error err ) {
          Logger.getLogger().error( err );
        }
        catch( RuntimeException re ) {
          Logger.getLogger().error( re );
        }
        return null;
      }

      @Override
      public String toString() {
        return service.getClass().getName() + '$' + System.identityHashCode( service );
      }
    };

    // The proxy implements all interfaces of the wrapped service
    return (T)Proxy.newProxyInstance( service.getClass().getClassLoader(), getAllInterfaces( service
        .getClass() ),
        invHandler );
  }

  private static Class<?>[] getAllInterfaces( Class<?> clazz ) {
    Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
    for( Class<?> c = clazz; c != null; c = c.getSuperclass() ) {
      interfaces.addAll( Arrays.asList( c.getInterfaces() ) );
    }
    return interfaces.toArray( new Class<?>[interfaces.size()] );
  }

  private static final String SAFE_MODE_KEY = "safe.mode";

  public static boolean isSafeMode( IParasoftServiceContext context ) {
    return isSafeMode( context.getPreferences() );
  }

  public static boolean isSafeMode( Properties preferences ) {
    if( preferences != null ) {
      String sSafeMode = preferences.getProperty( SAFE_MODE_KEY );
      // The comparison ignores case, so "FALSE" also disables safe mode. Any other value, or no
      // value at all, leaves safe mode on.
      if( sSafeMode != null && "false".equalsIgnoreCase( sSafeMode ) ) {
        return false;
      }
    }
    return true;
  }
}
