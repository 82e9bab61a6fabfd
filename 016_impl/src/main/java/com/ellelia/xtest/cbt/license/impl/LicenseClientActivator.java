package com.ellelia.xtest.cbt.license.impl;

import com.ellelia.xtest.cbt.license.osgi.LicenseClientFactory;
import com.ellelia.xtest.logging.api.ParasoftLogger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * An activator for managing the bundle lifecycle.
 */
public class LicenseClientActivator implements BundleActivator {

  private ILoggerFactory _loggerFactory;
  private Logger _logger;

  public LicenseClientActivator() {
  }

  /**
   * Set up the service.
   *
   * @param context The container object for starting this bundle.
   * @throws Exception if anything goes wrong.
   */
  @Override
  public void start( final BundleContext context ) throws Exception {

    // Logging through ParasoftLogger is turned off before the bundle's own logger is obtained, so
    // this bundle reports only through the ILoggerFactory service taken from the context.
    ParasoftLogger.switchLoggingOff();
    final ServiceReference<ILoggerFactory> logFactoryRef = context.getServiceReference( ILoggerFactory.class );

    // The logger factory is kept in a field so the same factory can be passed to the registered
    // factory service and, through it, to every client it creates.
    _loggerFactory = context.getService(logFactoryRef);
    _logger = _loggerFactory.getLogger(getClass().getName());

    _logger.info("Registering CBT License Client Factory Service.");

    // register factory service
    context.registerService(LicenseClientFactory.class, new LicenseClientFactoryImpl(_loggerFactory), null);

  }

  /**
   * Cleanup service.
   *
   * @param context The object provided to {@link #start(BundleContext)}.
   * @throws Exception if anything goes wrong.
   */
  @Override
  public void stop( final BundleContext context ) throws Exception {

    // This uses the logger set in start, so stop must never run without a successful start.
    _logger.info("Unregistering CBT License Client Factory Service.");
    // no cleanup needed
  }
}
