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

/**
 * Utility class to retrieve service instances.
 */
public final class ServiceUtil {

  /**
   * This is null until setServicesProvider runs. Every lookup checks it first and returns null, an
   * empty list or nothing rather than failing.
   */
  private static IServicesProvider _provider = null;
  /**
   * All access is guarded by synchronizing on this list itself.
   */
  private static final List<IServiceUtilListener> _listeners = new ArrayList<IServiceUtilListener>();

  /**
   * OSGi built-in service property name for API component name.
   */
  public static final String COMPONENT_NAME_PROPERTY = "component.name"; //$NON-NLS-1$

  private ServiceUtil() {}

  /**
   * Gets one service providing the given interface.
   * 
   * @param serviceClazz the interface specifying the service offered by the implementation.
   * @return one implementation of the service
   */
  public static <T> T getService(Class<T> serviceClazz) {
    if (_provider == null) {
      return null;
    }
    // Every call wraps _provider in a new InternalServicesProvider. ServiceCaller.get() here
    // records the class that called this method.
    return getInternalProvider(null).getService(ServiceCaller.get(), serviceClazz);
  }

  /**
   * Gets one service providing the given interface. The caller to this method is captured internally.
   * 
   * @param serviceClazz the interface specifying the service offered by the implementation.
   * @param context to use or <code>null</code> for runtime context selection
   * @return the specified service for the specified context or <code>null</code> if that service does not exist <i>in a specific
   *         context</i>
   */
  public static <T> T getService(Class<T> serviceClazz, IParasoftServiceContext context) {
    if (_provider == null) {
      return null;
    }
    return getInternalProvider(context).getService(ServiceCaller.get(), serviceClazz);
  }

  /**
   * Gets a list of services providing the given interface.
   * 
   * @param serviceClazz the interface specifying the services offered by the implementations.
   * @return a list of implementations of the service
   */
  public static <T> List<T> getServices(Class<T> serviceClazz) {
    if (_provider == null) {
      // The empty list is immutable, so callers must not add to it.
      return Collections.emptyList();
    }
    return getInternalProvider(null).getServices(ServiceCaller.get(), serviceClazz, null);
  }

  /**
   * Gets the list of services providing the given interface and matching the specified filter expression. A filter expression
   * may look as follows: <code>"(key=value)"</code>.
   * 
   * @param serviceClazz the interface specifying the services offered by the implementations.
   * @param sFilter the filter expression specifying the service properties or <code>null</code> to get all services
   *        providing the given interface
   * @return the list of services providing the given interface and matching the specified filter expression
   */
  public static <T> List<T> getServices(Class<T> serviceClazz, String sFilter) {
    if (_provider == null) {
      return Collections.emptyList();
    }
    return getInternalProvider(null).getServices(ServiceCaller.get(), serviceClazz, sFilter);
  }

  /**
   * Gets the list of services providing the given interface. The caller to this method is captured internally.
   * 
   * @param serviceClazz the interface specifying the services offered by the implementations.
   * @param context to use or <code>null</code> for runtime context selection
   * @return the list of implementations providing the given interface for the specified context
   */
  public static <T> List<T> getServices(Class<T> serviceClazz, IParasoftServiceContext context) {
    if (_provider == null) {
      return Collections.emptyList();
    }
    return getInternalProvider(context).getServices(ServiceCaller.get(), serviceClazz, null);
  }

  /**
   * Gets the list of services providing the given interface and matching the specified filter expression. A filter expression
   * may look as follows: <code>"(key=value)"</code>. The caller to this method is captured internally.
   * 
   * @param serviceClazz the interface specifying the services offered by the implementations.
   * @param context to use or <code>null</code> for runtime context selection
   * @param sFilter the filter expression specifying the service properties or <code>null</code> to get all services
   *        providing the given interface
   * @return the list of services providing the given interface and matching the specified filter expression for the specified
   *         context
   */
  public static <T> List<T> getServices(Class<T> serviceClazz, IParasoftServiceContext context, String sFilter) {
    if (_provider == null) {
      return Collections.emptyList();
    }
    return getInternalProvider(context).getServices(ServiceCaller.get(), serviceClazz, sFilter);
  }

  /**
   * Gets the list of service references to services providing the given interface and matching the specified filter expression.
   * A filter expression may look as follows: <code>"(key=value)"</code>. The caller to this method is captured internally.
   * 
   * @param serviceClazz the interface specifying the services offered by the implementations.
   * @param sFilter the filter expression specifying the service properties or <code>null</code> to get all services
   *        providing the given interface
   * @return the list of service references to services providing the given interface matching the specified filter expression
   */
  public static <T> List<IServiceRef<T>> getServiceReferences(Class<T> serviceClazz, String sFilter) {
    if (_provider == null) {
      return Collections.emptyList();
    }
    return getInternalProvider(null).getServiceReferences(ServiceCaller.get(), serviceClazz, sFilter);
  }

  /**
   * Gets the list of service references to services providing the given interface and matching the specified filter expression.
   * A filter expression may look as follows: <code>"(key=value)"</code>. The caller to this method is captured internally.
   * 
   * @param serviceClazz the interface specifying the services offered by the implementations.
   * @param context to use or <code>null</code> for runtime context selection
   * @param sFilter the filter expression specifying the service properties or <code>null</code> to get all services
   *        providing the given interface
   * @return the list of service references to services providing the given interface matching the specified filter expression
   *         for the specified context
   */
  public static <T> List<IServiceRef<T>> getServiceReferences(Class<T> serviceClazz, IParasoftServiceContext context,
    String sFilter) {
    if (_provider == null) {
      return Collections.emptyList();
    }
    return getInternalProvider(context).getServiceReferences(ServiceCaller.get(), serviceClazz, sFilter);
  }

  /**
   * Gets the license service to use for the specified context.
   * 
   * @param context to use or <code>null</code> for runtime context selection
   * @return the license service for the specified context or <code>null</code> if none exists <i>in a specific context</i>
   */
  public static ILicenseService getLicenseService(IParasoftServiceContext context) {
    if (_provider == null) {
      return null;
    }
    // Does the same as getService(ILicenseService.class, context).
    return getInternalProvider(context).getService(ServiceCaller.get(), ILicenseService.class);
  }

  /**
   * Disposes all resources associated with the specified context and notifies the listeners.
   * 
   * @param context to use
   */
  public static void dispose(IParasoftServiceContext context) {
    if (_provider == null) {
      return;
    }
    // The provider disposes first and listeners hear about it afterwards. With no provider set,
    // listeners are not notified at all.
    getInternalProvider(context).dispose(ServiceCaller.get());
    notifyDisposed(context);
  }

  /**
   * Gets the location of the contents of the bundle associated with the specified class.
   * 
   * @param bundleClass the bundle class of which to get the location
   * @return bundle location or <code>null</code>.
   */
  public static File getBundleLocation(Class<?> bundleClass) {
    if (_provider == null) {
      return null;
    }
    // Asks the raw provider directly, with no context wrapping.
    return _provider.getBundleLocation(bundleClass);
  }

  /**
   * Passing null makes every lookup return empty results again.
   */
  public static void setServicesProvider(IServicesProvider servicesProvider) {
    _provider = servicesProvider;
  }

  public static IServicesProvider getServicesProvider() {
    return _provider;
  }

  /**
   * Creates a filter for OSGi built-in "component.name" property.
   */
  public static String createComponentNameFilter(String sComponentName) {
    return createPropertyFilter(COMPONENT_NAME_PROPERTY, sComponentName);
  }

  /**
   * Creates a filter for OSGi property.
   */
  public static String createPropertyFilter(String sPropertyName, String sPropertyValue) {
    if (sPropertyName == null || sPropertyValue == null) {
      return null;
    }
    // For example, ("component.name", "x") gives "(component.name=x)". Values are inserted as they
    // are, with no escaping of parentheses or other filter characters. A null name or value yields
    // a null filter.
    return MessageFormat.format("(" + "{0}={1})", sPropertyName, sPropertyValue); //$NON-NLS-1$
  }

  /**
   * Polls every 100 ms until a provider is set or lTimeout ms pass, and returns whether one is
   * set. A timeout of 0 or less checks once without sleeping. An interrupt is logged, waiting
   * continues, and the interrupt status stays cleared.
   */
  public static boolean waitUntilInit(long lTimeout) {
    long lStart = System.currentTimeMillis();
    while (_provider == null && lStart + lTimeout > System.currentTimeMillis()) {
      try {
        Thread.sleep(100);
      }
      catch (InterruptedException e) {
        Logger.getLogger().error(e);
      }
    }
    if (_provider != null) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Waits until all the required service implementations are started.
   */
  @SuppressWarnings("rawtypes")
  public static boolean waitOnService(Class serviceClazz, Set<String> serviceImpls, long lTimeout) {
    return waitOnService(serviceClazz, serviceImpls, null, lTimeout);
  }

  @SuppressWarnings("rawtypes")
  public static boolean waitOnService(Class serviceClazz, Set<String> serviceImpls, IParasoftServiceContext context,
    long lTimeout) {
    // The caller's set is copied, as checkServices removes names from it as implementations start.
    Map<Class, Set<String>> services = new HashMap<Class, Set<String>>();
    services.put(serviceClazz, serviceImpls == null ? null : new HashSet<String>(serviceImpls));
    return waitOnServices(services, context, lTimeout);
  }

  /**
   * Waits until all the required services are started.
   * @param services map with service class and set of required implementations
   */
  @SuppressWarnings("rawtypes")
  public static boolean waitOnServices(Map<Class, Set<String>> services, long lTimeout) {
    return waitOnServices(services, null, lTimeout);
  }

  /**
   * Waits until all the required services are started.
   * @param services map with service class and set of required implementations
   * @param context
   * @param lTimeout
   * @return true if all services are started, false on timeout
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public static boolean waitOnServices(Map<Class, Set<String>> services, IParasoftServiceContext context, long lTimeout) {
    // Mutates services and needs a modifiable map. Entries are removed as they become available,
    // so on return only the missing ones remain. The first check runs before any sleep, so
    // services already started return at once. Because each 500 ms sleep is followed by a check,
    // the last check can fall up to about 500 ms past the deadline.
    long lStart = System.currentTimeMillis();
    Logger.getLogger().debug("Waiting on " + services.size() + " service(s) ..."); //$NON-NLS-1$ //$NON-NLS-2$
    checkServices(services, context);
    while (!services.isEmpty() && lStart + lTimeout > System.currentTimeMillis()) {
      try {
        Thread.sleep(500);
      }
      catch (InterruptedException ie) {
        Logger.getLogger().error(ie);
      }
      Logger.getLogger().debug("Still waiting on " + services.size() + " service(s) ..."); //$NON-NLS-1$ //$NON-NLS-2$
      checkServices(services, context);
    }
    if (!services.isEmpty()) {
      Logger.getLogger().warn("Timeout during wait on services, continoue with " + services.size() + " service(s) still unavailable."); //$NON-NLS-1$ //$NON-NLS-2$
      for (Iterator<Class> iterator = services.keySet().iterator(); iterator.hasNext();) {
        Class serviceClazz = iterator.next();
        Logger.getLogger().warn("Service [" + serviceClazz.getName() + "] is not avaialble."); //$NON-NLS-1$ //$NON-NLS-2$
      }
      return false;
    }

    return true;
  }

  /**
   * Adds the listener to this util instance.
   * @param listener
   */
  public static void addListener(IServiceUtilListener listener) {
    // A listener equal to one already added is rejected with a warning, so each listener is
    // notified once per dispose.
    synchronized (_listeners) {
      if (_listeners.contains(listener)) {
        Logger.getLogger().warn("Listener already added to ServiceUtil."); //$NON-NLS-1$
      }
      else {
        _listeners.add(listener);
      }
    }
  }

  /**
   * Removes the listener from this util instance.
   * @param listener
   * @return true if the listener is removed, or false if it is not added.
   */
  public static boolean removeListener(IServiceUtilListener listener) {
    synchronized (_listeners) {
      return _listeners.remove(listener);
    }
  }

  //
  // Private methods
  //

  private static void notifyDisposed(IParasoftServiceContext context) {
    // Listeners are called while the lock is held, over a copy of the list, so disposed may add
    // or remove listeners.
    synchronized (_listeners) {
      for (IServiceUtilListener listener : new ArrayList<IServiceUtilListener>(_listeners)) {
        listener.disposed(context);
      }
    }
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  private static void checkServices(Map<Class, Set<String>> services, IParasoftServiceContext context) {
    for (Iterator<Map.Entry<Class, Set<String>>> iterator = services.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry<Class, Set<String>> entry = iterator.next();
      Class serviceClazz = entry.getKey();
      // Here the caller recorded by ServiceCaller.get() is ServiceUtil itself, since checkServices
      // is what calls getServiceReferences.
      List<IServiceRef<Object>> serviceRefs = getServiceReferences(serviceClazz, context, null);
      if (!serviceRefs.isEmpty()) {
        Set<String> serviceImplNames = entry.getValue();
        if (serviceImplNames != null && serviceImplNames.size() > 0) {
          for (IServiceRef<Object> ref : serviceRefs) {
            Object service = ref.getService();
            if (service != null) {
              String sClassName = service.getClass().getName();
              serviceImplNames.remove(sClassName);
            }
          }
        }

        if ((serviceImplNames == null) || (serviceImplNames.isEmpty())) {
          iterator.remove();
          Logger.getLogger().debug("Service [" + serviceClazz.getName() + "] is started."); //$NON-NLS-1$ //$NON-NLS-2$
          continue;
        }
      }
    }
  }

  /**
   * A new wrapper is built on each call, and context may be null.
   */
  private static IServicesProvider getInternalProvider(IParasoftServiceContext context) {
    return new InternalServicesProvider(_provider, context);
  }

  //
  // Inner classes
  //

  /**
   * Interface for utility listeners of this class.
   */
  public interface IServiceUtilListener {

    /**
     * Notify that the context has been disposed.
     * @param context
     */
    public void disposed(IParasoftServiceContext context);

  }

}
