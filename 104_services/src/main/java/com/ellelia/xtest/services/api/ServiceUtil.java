package com.ellelia.xtest.services.api;

import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.services.internal.InternalServicesProvider;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("rawtypes")
public final class ServiceUtil {

  /**
   * An interface for listening to the ServiceUtil actions.
   */
  public interface IServiceUtilListener {
    /**
     * Called when the cached services associated with given context are disposed.
     */
    void disposed( IParasoftServiceContext context );
  }

  /**
   * Standard name to use for the component name property;
   */
  public static final String COMPONENT_NAME_PROPERTY = "component.name"; //$NON-NLS-1$

  /**
   * Obtain an implementation to a given service.
   * 
   * @return An implementation to a given service.
   */
  public static <T> T getService( Class<T> serviceClazz ) {

    // While no provider is set, every lookup returns null or an empty list instead of failing.
    if( _provider == null ) {
      return null;
    }
    // ServiceCaller.get() must be called directly in this public method. Its fixed depth then
    // resolves to the class that called ServiceUtil, and an extra helper frame would change that.
    // The same holds for the other lookup methods here.
    return getInternalProvider( null ).getService( ServiceCaller.get(), serviceClazz );
  }

  /**
   * Obtain an implementation to a given service.
   * 
   * @return An implementation to a given service.
   */
  public static <T> T getService( Class<T> serviceClazz, IParasoftServiceContext context ) {

    if( _provider == null ) {
      return null;
    }
    return getInternalProvider( context ).getService( ServiceCaller.get(), serviceClazz );
  }

  /**
   * Obtain implementations to a given service.
   * 
   * @return implementations to a given service.
   */
  public static <T> List<T> getServices( Class<T> serviceClazz ) {

    if( _provider == null ) {
      return Collections.emptyList();
    }
    return getInternalProvider( null ).getServices( ServiceCaller.get(), serviceClazz, null );
  }

  /**
   * Search the services using OSGi LDAP-like filter.
   * 
   * @param serviceClazz - class of service
   * @param sFilter - OSGi filter string
   * @see {@link org.osgi.framework.BundleContext#getServiceReferences(String, String)}
   */
  public static <T> List<T> getServices( Class<T> serviceClazz, String sFilter ) {

    if( _provider == null ) {
      return Collections.emptyList();
    }
    return getInternalProvider( null ).getServices( ServiceCaller.get(), serviceClazz, sFilter );
  }

  /**
   * Obtain implementations to a given service.
   * 
   * @return implementations to a given service.
   */
  public static <T> List<T> getServices( Class<T> serviceClazz, IParasoftServiceContext context ) {

    if( _provider == null ) {
      return Collections.emptyList();
    }
    return getInternalProvider( context ).getServices( ServiceCaller.get(), serviceClazz, null );
  }

  /**
   * Obtain implementations to a given service.
   * 
   * @param sFilter - OSGi filter string
   * 
   * @return implementations to a given service.
   */
  public static <T> List<T> getServices( Class<T> serviceClazz, IParasoftServiceContext context, String sFilter ) {

    if( _provider == null ) {
      return Collections.emptyList();
    }
    return getInternalProvider( context ).getServices( ServiceCaller.get(), serviceClazz, sFilter );
  }

  /**
   * Search the services properties using OSGi LDAP-like filter.
   * 
   * @param sFilter - OSGi filter string
   * @see {@link org.osgi.framework.BundleContext#getServiceReferences(String, String)}
   */
  public static <T> List<IServiceRef<T>> getServiceReferences( Class<T> serviceClazz, String sFilter ) {

    if( _provider == null ) {
      return Collections.emptyList();
    }
    return getInternalProvider( null ).getServiceReferences( ServiceCaller.get(), serviceClazz, sFilter );
  }

  /**
   * Search the services properties using OSGi LDAP-like filter.
   * 
   * @param sFilter - OSGi filter string
   * @see {@link org.osgi.framework.BundleContext#getServiceReferences(String, String)}
   */
  public static <T> List<IServiceRef<T>> getServiceReferences( Class<T> serviceClazz, IParasoftServiceContext context, String sFilter ) {

    if( _provider == null ) {
      return Collections.emptyList();
    }
    return getInternalProvider( context ).getServiceReferences( ServiceCaller.get(), serviceClazz, sFilter );
  }

  /**
   * Used to easily access the licensing service.
   * 
   * @return An implementation to the Parasoft licensing service
   */
  public static ILicenseService getLicenseService( IParasoftServiceContext context ) {

    if( _provider == null ) {
      return null;
    }
    return getInternalProvider( context ).getService( ServiceCaller.get(), ILicenseService.class );
  }

  /**
   * Dispose cached services associated with given context and notify the listeners.
   */
  public static void dispose( IParasoftServiceContext context ) {

    if( _provider == null ) {
      return;
    }
    // Listeners are notified only after the provider's dispose returns. An exception from dispose
    // skips the notification.
    getInternalProvider( context ).dispose( ServiceCaller.get() );
    
    notifyDisposed( context );
  }

  /**
   * Finds location of given bundle.
   */
  public static File getBundleLocation( Class<?> bundleClass ) {
    if( _provider == null ) {
      return null;
    }
    else {
      // Goes straight to the provider, without the internal wrapper or any caller info.
      return _provider.getBundleLocation( bundleClass );
    }
  }

  /**
   * Sets the current services provider.
   */
  public static void setServicesProvider( IServicesProvider servicesProvider ) {

    // Passing null switches every lookup back to its null or empty result.
    _provider = servicesProvider;
  }

  /**
   * Get the current services provider.
   */
  public static IServicesProvider getServicesProvider() {

    return _provider;
  }

  /**
   * Returns OSGi filter parameter for the component with given name.
   * 
   * @return filter string for OSGi filter
   * @see {@link org.osgi.framework.BundleContext#getServiceReferences(String, String)}
   */
  public static String createComponentNameFilter( String sComponentName ) {

    return createPropertyFilter( COMPONENT_NAME_PROPERTY, sComponentName );
  }

  /**
   * Returns OSGi filter parameter for given keys.
   * 
   * @param sPropertyName property name in property map
   * @param sPropertyValue value for the property name
   * @return filter string for OSGi filter.
   * @see {@link org.osgi.framework.BundleContext#getServiceReferences(String, String)}
   */
  public static String createPropertyFilter( String sPropertyName, String sPropertyValue ) {

    // A null name or value yields a null filter, the same value the unfiltered overloads pass.
    if( sPropertyName == null || sPropertyValue == null ) {
      return null;
    }
    // For example, ("component.name", "x") gives "(component.name=x)". The value is inserted as
    // given.
    return MessageFormat.format( "({0}={1})", sPropertyName, sPropertyValue ); //$NON-NLS-1$
  }

  /**
   * Waits and blocks execution current thread until the point when services provider is not null
   * or when timeout lTimeout occurred.
   * 
   * @param lTimeout (in ms)
   * @return true if services provider was set, false if timeout occurred
   */
  public static boolean waitUntilInit( long lTimeout ) {

    long lStart = System.currentTimeMillis();
    // Polls every 100 ms. The timeout is checked before each sleep, so the wait can overrun by up
    // to one interval, and a timeout of 0 or less returns after a single check.
    while( _provider == null ) {
      if( lStart + lTimeout <= System.currentTimeMillis() ) {
        break;
      }
      try {
        Thread.sleep( 100 );
      } catch( InterruptedException ie ) {
        // An interrupt is logged and waiting goes on until the provider appears or time runs out.
        Logger.getLogger().error( ie );
      }
    }
    if( _provider != null ) {
      return true;
    }
    return false;
  }

  /**
   * Waits and blocks execution current thread until the point when service for given class will be
   * registered by any bundle or when timeout lTimeout occurred.
   * 
   * @param serviceClazz the class of service that is expected to be registered.
   * @param implSet names of implementation classes to wait on or null if any implementation of
   * <code>serviceClazz</code> service is expected
   * @param lTimeout (in ms)
   * @return true if OSGi service was started for given name or false if timeout occurred
   */
  public static boolean waitOnService( Class serviceClazz, Set<String> implSet, long lTimeout ) {
    return waitOnService( serviceClazz, implSet, null, lTimeout );
  }

  /**
   * Waits and blocks execution current thread until the point when service for given class will be
   * registered by any bundle or when timeout lTimeout occurred.
   * 
   * @param serviceClazz the class of service that is expected to be registered.
   * @param implSet names of implementation classes to wait on or null if any implementation of
   *          <code>serviceClazz</code> service is expected
   * @param lTimeout (in ms)
   * @return true if OSGi service was started for given name or false if timeout occurred
   */
  public static boolean waitOnService( Class serviceClazz, Set<String> implSet, IParasoftServiceContext context, long lTimeout ) {

    Map<Class, Set<String>> services = new HashMap<Class, Set<String>>();
    // implSet is copied, as checkServices removes found names from it; the caller's set stays as
    // given.
    services.put( serviceClazz, implSet == null ? null : new HashSet<String>( implSet ) );
    return waitOnServices( services, context, lTimeout );
  }

  /**
   * Waits and blocks execution current thread until the point when services for given class will be
   * registered by any bundle or when timeout lTimeout occurred.
   * 
   * @param services mapping of service classes to names of implementation classes to wait on. If a
   *          value is null or empty, then any implementation of <code>serviceClazz</code> service
   *          is expected.
   * @param lTimeout (in ms)
   * @return true if OSGi service was initialized, false if timeout occurred
   */
  public static boolean waitOnServices( Map<Class, Set<String>> services, long lTimeout ) {
    return waitOnServices( services, null, lTimeout );
  }

  /**
   * Waits and blocks execution current thread until the point when services for given class will be
   * registered by any bundle or when timeout lTimeout occurred.
   * 
   * @param services mapping of service classes to names of implementation classes to wait on. If a
   *          value is null or empty, then any implementation of <code>serviceClazz</code> service
   *          is expected.
   * @param lTimeout (in ms)
   * @return true if OSGi service was initialized, false if timeout occurred
   */
  public static boolean waitOnServices( Map<Class, Set<String>> services, IParasoftServiceContext context, long lTimeout ) {

    long lStart = System.currentTimeMillis();

    Logger.getLogger().debug( "Waiting on " + services.size() + " service(s) ..." ); //$NON-NLS-1$ //$NON-NLS-2$

    // Checked once before the first sleep, so services that are already registered return true
    // without delay. The map passed in loses each entry as it is satisfied, so it must be mutable.
    checkServices( services, context );
    while( !services.isEmpty() ) {
      if( lStart + lTimeout <= System.currentTimeMillis() ) {
        break;
      }
      try {
        Thread.sleep( 500 );
      } catch( InterruptedException ie ) {
        Logger.getLogger().error( ie );
      }

      Logger.getLogger().debug( "Still waiting on " + services.size() + " service(s) ..." ); //$NON-NLS-1$ //$NON-NLS-2$

      checkServices( services, context );
    }

    // After a timeout, the map holds exactly the classes still missing.
    if( !services.isEmpty() ) {
      Logger.getLogger().warn( "A timeout occured while waiting for services. Continuing with " + services.size() + " service(s) still unavailable." ); //$NON-NLS-1$ //$NON-NLS-2$
      for( Iterator<Class> i = services.keySet().iterator(); i.hasNext(); ) {
        Class serviceClazz = i.next();
        Logger.getLogger().warn( "Service [" + serviceClazz.getName() + "] is not avaialble." ); //$NON-NLS-1$ //$NON-NLS-2$
      }
      return false;
    }
    else {
      return true;
    }
  }

  /**
   * Adds a listener to this service.
   */
  public static void addListener( IServiceUtilListener listener ) {
    synchronized( _listeners ) {
      // Duplicates are detected with equals() and are not added twice.
      if( _listeners.contains( listener ) ) {
        Logger.getLogger().warn( "Listener already added to ServiceUtil." ); //$NON-NLS-1$
      } else {
        _listeners.add( listener );
      }
    }
  }

  /**
   * Removes a listener from this service.
   */
  public static boolean removeListener( IServiceUtilListener listener ) {
    synchronized( _listeners ) {
      return _listeners.remove( listener );
    }
  }

  private static void notifyDisposed( IParasoftServiceContext context ){
    // Listeners run while the lock is held, over a copy of the list, so a listener may add or
    // remove listeners from disposed().
    synchronized( _listeners ) {
      for( IServiceUtilListener listener : new ArrayList<IServiceUtilListener>( _listeners ) ) {
        listener.disposed( context );
      }
    }
  }

  /**
   * Called to check whether waiting on specified service may be released.
   */
  private static void checkServices( Map<Class, Set<String>> services, IParasoftServiceContext context ) {
    // Names are removed as they are seen, so one entry can be satisfied across several checks. For
    // example, with {A, B}, A may be found in one pass and B in a later one, and the entry is
    // dropped once B appears.
    for( Iterator<Map.Entry<Class, Set<String>>> it = services.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry<Class, Set<String>> entry = it.next();
      Class serviceClazz = entry.getKey();
      // Called from inside ServiceUtil, so the caller recorded for these lookups is ServiceUtil
      // itself.
      List<IServiceRef<Object>> serviceRefs = ServiceUtil.getServiceReferences( serviceClazz, context, null );
      if( !serviceRefs.isEmpty() ) {
        Set<String> serviceImplNames = entry.getValue();
        // With a null or empty set, any reference at all satisfies the entry, even one whose
        // service is null.
        if( serviceImplNames != null && serviceImplNames.size() > 0 ) {
          for( IServiceRef<Object> ref : serviceRefs ) {
            Object service = ref.getService();
            if( service != null ) {
              // Matched by the exact runtime class name, so an implementation name must name the
              // concrete class.
              String sClassName = service.getClass().getName();
              serviceImplNames.remove( sClassName );
            }
          }
        }
        if( serviceImplNames == null || serviceImplNames.isEmpty() ) {
          it.remove();
          Logger.getLogger().debug( "Service [" + serviceClazz.getName() + "] is started." ); //$NON-NLS-1$ //$NON-NLS-2$
        }
      } // end if
    } // for serviceClazz
  }

  private static IServicesProvider getInternalProvider( IParasoftServiceContext context ) {
    // A new wrapper is built on every call, and nothing is cached at this level.
    return new InternalServicesProvider( _provider, context );
  }

  private ServiceUtil() {
    // do nothing
  }

  private static IServicesProvider _provider = null;
  
  /**
   * Guarded by synchronizing on the list itself.
   */
  private static final List<IServiceUtilListener> _listeners = new ArrayList<IServiceUtilListener>();
}
