/*
 * Uninstalls every bundle except the system bundle as soon as the framework reports it stopped, so
 * stopping a bundle also removes it; failures are logged, not thrown.
 */
package com.ellelia.xtest.cbt.license.osgi;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.SynchronousBundleListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Class <code>BundleAutoUninstaller</code> automatically uninstalls stopped bundles. */
public final class BundleAutoUninstaller implements SynchronousBundleListener {

  private static final Logger _LOGGER = LoggerFactory.getLogger( BundleAutoUninstaller.class );

  @Override
  public void bundleChanged( BundleEvent event ) {
    // Every other event type, including STOPPING, is ignored, so uninstalling happens only after
    // the stop has completed.
    if( event.getType() != BundleEvent.STOPPED ) {
      return;
    }

    Bundle bundle = event.getBundle();
    if( bundle.getBundleId() == 0 ) {
      // never uninstall system bundle
      return;
    }

    try {
      bundle.uninstall();
    }
    catch( BundleException ex ) {
      _LOGGER.error( "Failed to uninstall bundle.", ex );
    }
  }

}
