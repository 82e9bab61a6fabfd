package com.ellelia.xtest.common.locations;

import com.ellelia.xtest.common.containers.Pair;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Matches a stored location to the registered locations of the same URI (hosts left aside).
 */
public class DefaultReferencesLocationMatcher implements IReferencesLocationMatcher {

  private final ILocationsReferences _references;

  public DefaultReferencesLocationMatcher( ILocationsReferences references ) {
    _references = references;
  }

  @Override
  public IReferenceMatchResult findMatchingLocation( Properties storedLocation ) {
    final List<Pair<String, Properties>> matched = new ArrayList<Pair<String, Properties>>();
    // Hosts are dropped on both sides, so the same path on another host matches.
    URI uri = withoutHost( LocationUtil.getURI( storedLocation ) );
    // A stored location without a URI matches nothing and gives an empty list.
    if( uri != null ) {
      for( Properties location : _references.getLocations() ) {
        if( uri.equals( withoutHost( LocationUtil.getURI( location ) ) ) ) {
          matched.add( new Pair<String, Properties>( _references.getReferenceId( location ), location ) );
        }
      }
    }
    return new IReferenceMatchResult() {
      @Override
      public List<Pair<String, Properties>> getMatchedLocations() {
        return matched;
      }
    };
  }

  private static URI withoutHost( URI uri ) {
    try {
      return LocationUtil.removeHost( uri );
    } catch( java.net.URISyntaxException e ) {
      // If the host cannot be removed, the URI is compared as it is.
      return uri;
    }
  }
}
