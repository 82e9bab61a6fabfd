/*
 * Wires up OSGi service support when the bundle starts and removes it when the bundle stops. start
 * builds a provider that shares one ServicesListener, installs it globally through ServiceUtil,
 * then registers the service and bundle listeners. stop removes both listeners, logs profiler and
 * counter data, sends post-shutdown signals and clears the global provider.
 */
package com.ellelia.xtest.services.internal.osgi;

import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.internal.ServicesCounter;
import com.ellelia.xtest.services.internal.ServicesProfiler;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * {@link BundleActivator} of this bundle.
 * Enables OSGi support for Parasoft services. Registers this bundle as an OSGi-based ServicesProvider.
 * 
 */
public class ServicesActivator implements BundleActivator {

  /**
   * Set in start and cleared in stop. stop works on this field, not on its parameter.
   */
  private static BundleContext _context = null;

  private final ServicesListener _servicesListener = new ServicesListener();
  private BundlesListener _bundlesListener = null;

  /*
   * (non-Javadoc)
   * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
   */
  @Override
  public void start( BundleContext context ) throws Exception {
    _context = context;

    OSGiServicesProvider servicesProvider = new OSGiServicesProvider( context );
    // The listener is attached before the provider is installed, so every reference the provider
    // hands out can report created services.
    servicesProvider.setServicesListener( _servicesListener );

    ServiceUtil.setServicesProvider( servicesProvider );

    _context.addServiceListener( _servicesListener );

    _bundlesListener = new BundlesListener( _context );
    _context.addBundleListener( _bundlesListener );
  }

  /*
   * (non-Javadoc)
   * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
   */
  @Override
  public void stop( BundleContext context ) throws Exception {
    _context.removeServiceListener( _servicesListener );
    _context.removeBundleListener( _bundlesListener );

    ServicesProfiler.log();

    ServicesCounter.log();

    // Runs after the service listener is removed, so no further UNREGISTERING shutdown signals
    // arrive while post-shutdown signals are sent.
    _servicesListener.servicesStopped();

    ServiceUtil.setServicesProvider( null );
    _context = null;
  }
}
