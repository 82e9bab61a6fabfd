/*
 * Reacts to OSGi bundle events in two phases. Until this listener's own bundle reports STARTED
 * while ACTIVE, every event is ignored; at that moment every installed bundle and its registered
 * services are reported to ServiceDiagnosticCollector, and all their symbolic names are recorded.
 * After that, a bundle that starts, is active, has a name containing the fixed marker substring
 * and was not yet recorded gets its own single-bundle report. Whether _bundlesAlreadyReported is
 * null is the only switch between the two phases.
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
 * Listener for bundles start-up events that lists available services. 
 */
class BundlesListener implements BundleListener {

  BundlesListener( BundleContext context ) {
    _bundleContext = context;
  }

  /**
   * Any exception from the checks is logged here, so a failing report never propagates out of the
   * listener callback.
   */
  public void bundleChanged( BundleEvent event ) {
    try {
      checkStartingBundles( event );
    } catch( Exception exc ) {
      Logger.getLogger().error( exc );
    }
  }

  private void checkStartingBundles( BundleEvent event ) {
    // A null set means the full initial report has not run yet; once it is assigned,
    // checkForThisBundleStart is never reached again, so the full report happens at most once.
    if( null != _bundlesAlreadyReported ) {
      //check for bundles starting that were not listed in current registry yet
      checkForAdditionalBundlesStart( event );
      return;
    }
    checkForThisBundleStart( event );
  }

  private void checkForThisBundleStart( BundleEvent event ) {
    //listen events only for given bundle
    if( event.getBundle() != _bundleContext.getBundle() ) {
      return;
    }

    //check for BundleEvent.STARTED event
    if( event.getType() != BundleEvent.STARTED ) {
      return;
    }

    //check state
    if( event.getBundle().getState() != Bundle.ACTIVE ) {
      return;
    }

    listAvailableServices();
  }

  private void checkForAdditionalBundlesStart( BundleEvent event ) {
    //check for BundleEvent.STARTED event
    if( event.getType() != BundleEvent.STARTED ) {
      return;
    }

    Bundle bundle = event.getBundle();
    //check state
    if( bundle.getState() != Bundle.ACTIVE ) {
      return;
    }

    String sName = bundle.getSymbolicName();
    // Null names are rejected before contains is called on them.
    if( null == sName || !sName.contains( "parasoft" ) ) {
      //include only parasoft bundles
      return;
    }
    // Bundles from the initial listing, or a bundle that stops and starts again, are already in
    // the set and produce no second report.
    if( _bundlesAlreadyReported.contains( sName ) ) {
      return;
    }
    _bundlesAlreadyReported.add( sName );

    ServiceDiagnosticCollector.appendMessage( null, "Additional bundle started: " + sName + ServiceDiagnosticCollector.LS );

    //list services for new bundle only, do not check others
    listAvailableServices( new Bundle[]{ bundle } );
  }

  //list all services currently known
  private void listAvailableServices() {
    // The full report is built before the set is assigned, so if it throws, the set stays null and
    // a later STARTED event for this bundle retries it.
    Bundle[] bundles = _bundleContext.getBundles();
    listAvailableServices( bundles );

    //initialize internal _bundlesAlreadyReported list
    _bundlesAlreadyReported = new HashSet<String>();
    // Every bundle name is recorded, including those without the marker substring.
    for( Bundle bundle : bundles ) {
      _bundlesAlreadyReported.add( bundle.getSymbolicName() );
    }
  }

  /**
   * The names list holds display lines such as "a.b, state: [32], version: 1.0.0", while data maps
   * the bare symbolic name to its bundle. Lookups through getRegisteredServices must therefore use
   * the bare name. For duplicate names, the later bundle replaces the earlier one in the map.
   */
  private static void listAvailableServices( Bundle[] bundles ) {
    final List<String> names = new ArrayList<String>();
    final Map<String, Bundle> data = new HashMap<String, Bundle>();
    
    for( Bundle bundle : bundles ) {
      final String sName = bundle.getSymbolicName();
      names.add( sName + ", state: [" + bundle.getState() + "], version: " + bundle.getVersion() );
      data.put( sName, bundle );
    }
    ServiceDiagnosticCollector.collect( new IServicesDiagnosticsReporter() {
      public Collection<String> getBundleNames() {
        return names;
      }

      public String[] getRegisteredServices( final String sBundleName ) {
        final Bundle bundle = data.get( sBundleName );
        if( null == bundle ) {
          return null;
        }
        String[] result = null;
        // Services are read when the reporter asks, not when it is built. null is returned both
        // for an unknown name and for a bundle with no registered services.
        final ServiceReference[] services = bundle.getRegisteredServices();
        if( null != services ) {
          result = new String[ services.length ];
          for( int j = 0; j < services.length; j++ ) {
            result[ j ] = services[ j ].toString();
          }
          return result;
        }
        return result;
      }      
    }); 
  }
  
  private final BundleContext _bundleContext;
  //initialized in method listAvailableServices() only
  private Set<String> _bundlesAlreadyReported = null;

}
