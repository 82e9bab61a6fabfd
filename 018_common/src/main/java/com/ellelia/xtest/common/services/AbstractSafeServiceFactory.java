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
 * Cached service factory which, in safe mode, returns services wrapped in a proxy
 * that logs errors and runtime exceptions instead of passing them on.
 */
public abstract class AbstractSafeServiceFactory<T extends IParasoftService, C extends IParasoftServiceContext>
    extends AbstractCachedServiceFactory<T, C>
{

  /** local cache of service proxy objects */
  private final Map<C, T> _proxyCache = new WeakHashMap<C, T>();
  private static final String SAFE_MODE_KEY = "safe.mode";


  //
  // API
  //

  @Override
  public T getService( C context ) {
    // Safe mode is on unless the context preferences set it to "false".
    if ( !isSafeMode( context ) ) {
      return getServiceUnsafe( context );
    }

    // Lookup and proxy creation happen under _proxyCache, so each context gets only one proxy.
    synchronized (_proxyCache) {
      T result = _proxyCache.get( context );
      if ( result == null ) {
        // The underlying service still goes through the cached factory, so the proxy and the
        // unsafe call share one instance.
        T service = super.getService( context );
        if ( service != null ) {
          result = getServiceProxy( service );

          // The proxy cache is weak on the context, so entries go away once the context is garbage
          // collected.
          _proxyCache.put( context, result );
        }
      }
      return result;
    }
  }

  @Override
  public void disposeService( C context ) {
    // The proxy is dropped before the service is disposed, so a later safe lookup creates a new
    // proxy around a new service.
    synchronized (_proxyCache) {
      _proxyCache.remove( context );
      super.disposeService( context );
    }
  }

  public T getServiceUnsafe( C context ) {
      return super.getService( context );
  }
  /**
   * Get Parasoft Service embedded in a proxy.
   * To be called only from synchronized context.
   */
  private T getServiceProxy( final T service ) {
    
    InvocationHandler invHandler = new InvocationHandler() {
      public Object invoke( Object proxy, Method method, Object[] aArgs ) throws Throwable {
        try {
          // An exception thrown by the target reaches this handler wrapped as
          // InvocationTargetException, which is unwrapped so it is logged or passed on as itself.
          return method.invoke( service, aArgs );
        }
        catch (InvocationTargetException ite) {
          Throwable cause = ite.getCause();
          if ( cause instanceof Error ) {
            Logger.getLogger().error( (Error)cause );
          }
          else if ( cause instanceof RuntimeException ) {
            Logger.getLogger().error( (RuntimeException)cause );
          }
          else {
            throw cause;
          }
        }
        catch (Error err) {
          Logger.getLogger().error( err );
        }
        catch (RuntimeException re) {
          Logger.getLogger().error( re );
        }
        // A caught Error or RuntimeException yields null; for a primitive return type the proxy
        // then throws NullPointerException.
        return null;
      }

      @Override
      public String toString() {
        return service.getClass().getName() + '$' + System.identityHashCode( service );
      }
    };

    @SuppressWarnings( "unchecked" )
    T proxy = (T)Proxy.newProxyInstance( 
                    service.getClass().getClassLoader(),
                    getAllInterfaces( service.getClass() ),
                    invHandler );
    return proxy;
  }

  private static Class<?>[] getAllInterfaces( Class<?> clazz ) {
    Set<Class<?>> result = new LinkedHashSet<Class<?>>();
    for ( Class<?> c = clazz; c != null; c = c.getSuperclass() ) {
      result.addAll( Arrays.asList( c.getInterfaces() ) );
    }
    return result.toArray( new Class<?>[result.size()] );
  }

  public static boolean isSafeMode( IParasoftServiceContext context ) {
    return isSafeMode( context.getPreferences() );
  }
  
  public static boolean isSafeMode(Properties preferences){
    String sSafeMode;
    if(preferences!=null){
      sSafeMode = preferences.getProperty( SAFE_MODE_KEY );
      // Any value other than "false" (ignoring case), and also a missing property, keeps safe mode
      // on.
      if ( sSafeMode != null && "false".equalsIgnoreCase( sSafeMode ) ){
        // safe mode explicitly disabled
        return false;
      }
    }
    // use safe mode default
    return true;
  }
}
