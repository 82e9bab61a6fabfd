/*
 * Reports bundle and service diagnostics to ServiceDiagnosticCollector as bundles start, in two
 * modes. Until its own bundle sends a STARTED event while ACTIVE, every other event is ignored. On
 * that event it reports all installed bundles and records their symbolic names, which switches it
 * to the second mode. From then on, each STARTED event for an ACTIVE bundle whose symbolic name
 * contains the fixed marker and was not already recorded is reported once, on its own. The
 * recorded-name set is the only state, and a null set marks the first mode.
 */
package com.ellelia.xtest.services.internal.osgi;

import com.ellelia.xtest.services.api.diagnostics.IServicesDiagnosticsReporter;
import com.ellelia.xtest.services.api.diagnostics.ServiceDiagnosticCollector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.ServiceReference;

/**
 * Collects information about bundles when this bundle starts.
 */
class BundlesListener implements BundleListener {

  /**
   * Its bundle identifies the own-start event, and its getBundles supplies the full list for the
   * first report.
   */
  private final BundleContext _bundleContext;

  /**
   * Null until the first full report is done; after that it holds every symbolic name already
   * reported, so each name is listed at most once.
   */
  private Set<String> _bundlesAlreadyReported = null;

  BundlesListener( BundleContext context ) {
    _bundleContext = context;
  }

  @Override
  public void bundleChanged( BundleEvent event ) {
    try {
      // Every exception is caught and logged here, so a failing diagnostic never escapes into the
      // framework's event delivery.
      checkStartingBundles( event );
    } catch( Exception exc ) {
      Logger.getLogger().error( exc );
    }
  }

  private void checkStartingBundles( BundleEvent event ) {
    // The set is assigned only after a full report, so its presence alone selects the mode.
    if( _bundlesAlreadyReported != null ) {
      checkForAdditionalBundlesStart( event );
      return;
    }

    checkForThisBundleStart( event );
  }

  private void checkForThisBundleStart( BundleEvent event ) {
    // only this bundle events
    if( event.getBundle() != _bundleContext.getBundle() ) {
      return;
    }

    // event type: BUNDLE STARTED
    if( event.getType() != BundleEvent.STARTED ) {
      return;
    }

    // state: ACTIVE
    if( event.getBundle().getState() != Bundle.ACTIVE ) {
      return;
    }

    listAvailableServices();
  }

  private void checkForAdditionalBundlesStart( BundleEvent event ) {
    // event type: BUNDLE STARTED
    if( event.getType() != BundleEvent.STARTED ) {
      return;
    }

    Bundle bundle = event.getBundle();

    // state: ACTIVE
    if( bundle.getState() != Bundle.ACTIVE ) {
      return;
    }

    // only parasoft bundles
    String sName = bundle.getSymbolicName();
    // This is a substring test, so a name containing the marker anywhere passes. Bundles with no
    // symbolic name are skipped.
    if( sName == null || !sName.contains( "parasoft" ) ) {
      return;
    }

    // without already listed
    if( _bundlesAlreadyReported.contains( sName ) ) {
      return;
    }
    // The name is recorded before reporting, so a later STARTED event for the same name, for
    // example after a stop and restart, is not reported again.
    _bundlesAlreadyReported.add( sName );

    StringBuilder sb = new StringBuilder();
    sb.append( "Additional bundle started: " ).append( sName );
    sb.append( ServiceDiagnosticCollector.LS );
    ServiceDiagnosticCollector.appendMessage( null, sb.toString() );

    // Wrapping the single bundle in an array reuses the same listing path as the full report.
    listAvailableServices( new Bundle[] { bundle } );
  }

  private void listAvailableServices() {
    Bundle[] bundles = _bundleContext.getBundles();

    listAvailableServices( bundles );

    // The set is created only after the listing returns. If listing throws, the exception is
    // logged at the catch above and the set stays null, so a later own-bundle STARTED event would
    // retry the full report.
    _bundlesAlreadyReported = new HashSet<String>();
    for( Bundle bundle : bundles ) {
      _bundlesAlreadyReported.add( bundle.getSymbolicName() );
    }
  }

  /**
   * Takes a snapshot of display names and a name-to-bundle map, then hands the collector a
   * reporter backed by them. Each entry carries the numeric Bundle state and the version. The map
   * is keyed by bare symbolic name, so when two bundles share a name, both appear in the list but
   * only the later one stays in the map.
   */
  private static void listAvailableServices( Bundle[] bundles ) {
    final List<String> names = new ArrayList<String>();
    final Map<String, Bundle> data = new HashMap<String, Bundle>();

    for( Bundle bundle : bundles ) {
      String sName = bundle.getSymbolicName();
      names.add( sName + ", state: [" + bundle.getState() + "], version: " + bundle.getVersion() );
      data.put( sName, bundle );
    }

    ServiceDiagnosticCollector.collect( new IServicesDiagnosticsReporter() {

      @Override
      public Collection<String> getBundleNames() {
        return names;
      }

      @Override
      public String[] getRegisteredServices( String sBundleName ) {
        Bundle bundle = data.get( sBundleName );
        if( bundle == null ) {
          return null;
        }

        String[] result = null;
        // Registrations are read when the collector asks, not when the snapshot was taken. The
        // result is null when the bundle registers nothing or the name is unknown.
        ServiceReference[] services = bundle.getRegisteredServices();
        if( services != null ) {
          result = new String[services.length];
          for( int j = 0; j < services.length; j++ ) {
            result[j] = services[j].toString();
          }
          return result;
        }

        return result;
      }
    } );
  }

}
