/*
 * Starts each non-fragment bundle once the OSGi framework reports it resolved, as a synchronous
 * listener running during event delivery; a failed start is logged, not thrown.
 */
package com.ellelia.xtest.cbt.license.osgi;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.framework.wiring.BundleRevision;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Class <code>BundleAutoStarter</code> automatically starts newly resolved bundles. */
public final class BundleAutoStarter implements SynchronousBundleListener {

  private static final Logger _LOGGER = LoggerFactory.getLogger( BundleAutoStarter.class );

  @Override
  public void bundleChanged( BundleEvent event ) {
    if( event.getType() == BundleEvent.RESOLVED ) {
      Bundle bundle = event.getBundle();

      // Fragment bundles attach to a host and cannot be started themselves, so starting one would
      // only throw.
      BundleRevision revision = bundle.adapt( BundleRevision.class );
      if( (revision.getTypes() & BundleRevision.TYPE_FRAGMENT) != 0 ) {
        // Ignore resolved bundle if it is a fragment
        return;
      }

      try {
        bundle.start();
      }
      catch( BundleException ex ) {
        _LOGGER.error( "Failed to start bundle.", ex );
      }
    }
  }

}
