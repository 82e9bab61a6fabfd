/*
 * Adapts a caller-supplied OSGi framework to the Engine API: running means the framework is
 * ACTIVE, the license client factory is looked up in its service registry on every call, and close
 * stops the framework and blocks until it has stopped.
 */
package com.ellelia.xtest.cbt.license.osgi;

import com.ellelia.xtest.cbt.license.Engine;
import com.ellelia.xtest.cbt.license.EngineException;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/** Class <code>EngineBase</code> provides an OSGi-based implementation of the {@link Engine} API. */
public final class EngineBase implements Engine {

  private final Framework _framework;

  /**
   * Creates a new instance.
   * 
   * @param framework an OSGi framework
   * @throws NullPointerException if <code>framework</code> is <code>null</code>.
   */
  public EngineBase( Framework framework ) {
    if( framework == null ) {
      throw new NullPointerException( "Provided framework cannot be null!" );
    }

    _framework = framework;
  }

  @Override
  public boolean isRunning() {
    return _framework.getState() == Bundle.ACTIVE;
  }

  @Override
  public LicenseClientFactory getLicenseClientFactory() {
    BundleContext context = _framework.getBundleContext();
    // The framework has no bundle context before it starts or after it stops, so lookup fails
    // here.
    if( context == null ) {
      throw new IllegalStateException( "Engine is not running." );
    }

    ServiceReference<LicenseClientFactory> ref = context.getServiceReference( LicenseClientFactory.class );
    if( ref == null ) {
      throw new IllegalStateException( "License client factory service not available." );
    }

    // The service may be unregistered between the reference lookup and this call, which then
    // yields null.
    LicenseClientFactory factory = context.getService( ref );
    if( factory == null ) {
      throw new IllegalStateException( "License client factory service not available." );
    }

    return factory;
  }

  @Override
  public void close() throws EngineException {
    try {
      _framework.stop();
      // stop only begins shutdown asynchronously; a timeout of 0 waits with no limit until the
      // framework is fully stopped.
      _framework.waitForStop( 0 );
    }
    catch( BundleException | InterruptedException ex ) {
      throw new EngineException( ex );
    }
  }

}
