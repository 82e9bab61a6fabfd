/*
 * Tracks a set of required bundles, named by symbolic name, until each one has been installed and
 * resolved in the OSGi framework. Callers pass each installed bundle to resolveBundle and then
 * poll areAllResolved. A bundle moves from the pending-name set to the unresolved-bundle set when
 * its name matches, and it leaves that set once the wiring reports it resolved.
 */
package com.ellelia.xtest.cbt.license;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.FrameworkWiring;

public final class BundleResolver {

  private final FrameworkWiring _wiring;

  private final Set<String> _bundleNamesToResolve;

  private final Set<Bundle> _unresolvedBundles;

  public BundleResolver( FrameworkWiring wiring, String... bundleNames ) {
    if( wiring == null ) {
      throw new NullPointerException( "Provided framework wiring cannot be null!" );
    }
    _wiring = wiring;
    _bundleNamesToResolve = new HashSet<>( bundleNames.length );
    _unresolvedBundles = new HashSet<>( bundleNames.length );
    for( String bundleName : bundleNames ) {
      _bundleNamesToResolve.add( bundleName );
    }
  }

  public boolean areAllResolved() {
    return _bundleNamesToResolve.isEmpty() && _unresolvedBundles.isEmpty();
  }

  public void resolveBundle( Bundle bundle ) {
    if( bundle == null ) {
      throw new NullPointerException( "Provided bundle cannot be null!" );
    }

    String bundleName = bundle.getSymbolicName();
    // Only the first bundle with a given name is tracked; a later bundle with the same name finds
    // the name already removed and is ignored.
    if( _bundleNamesToResolve.remove( bundleName ) ) {
      _unresolvedBundles.add( bundle );
    }

    if( _unresolvedBundles.isEmpty() ) {
      return;
    }

    // All tracked bundles are retried together on each call, so one that failed before may resolve
    // once a later bundle supplies what it needs.
    if( _wiring.resolveBundles( _unresolvedBundles ) ) {
      _unresolvedBundles.clear();
    } else {
      for( Iterator<Bundle> bundleIterator = _unresolvedBundles.iterator();
          bundleIterator.hasNext();
        )
      {
        Bundle targetBundle = bundleIterator.next();
        // When only some bundles resolve, those now in RESOLVED, STARTING or ACTIVE state are
        // dropped, and the rest stay for the next call.
        switch( targetBundle.getState() ){
          case Bundle.RESOLVED:
          case Bundle.STARTING:
          case Bundle.ACTIVE:
            bundleIterator.remove();
          default:
        }
      }
    }
  }

}
