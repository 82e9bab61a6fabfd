package com.ellelia.xtest.common.locations;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Locations of the results of one session with their source control attributes. A location is
 * known by its stored form without source control data; its reference id also covers the
 * repository, repository path and branch of its source control attributes.
 */
public class LocationsManager implements ILocationsManager {

  private final SharedLocationsReferences _references = new SharedLocationsReferences();
  private final Map<String, ILocationSourceControlAttributes> _scAttributes =
    new HashMap<String, ILocationSourceControlAttributes>();

  @Override
  public synchronized void addLocation( ILocationAttributes locationAttributes,
                                        ILocationSourceControlAttributes scAttributes ) {
    // The key has no source control data, so adding the same location again replaces its source
    // control attributes and registers the location with the new ones.
    _scAttributes.put( getKey( locationAttributes ), scAttributes );
    _references.updateLocation( LocationUtil.storeLocation( locationAttributes, scAttributes, _references ) );
  }

  @Override
  public synchronized boolean hasLocation( ILocationAttributes locationAttributes ) {
    return _scAttributes.containsKey( getKey( locationAttributes ) );
  }

  @Override
  public synchronized ILocationSourceControlAttributes getLocationSCAttrs( ILocationAttributes locationAttributes ) {
    return _scAttributes.get( getKey( locationAttributes ) );
  }

  @Override
  public synchronized String getReferenceId( ILocationAttributes locationAttributes ) {
    ILocationSourceControlAttributes scAttributes = _scAttributes.get( getKey( locationAttributes ) );
    // The id is taken with the recorded source control attributes, so it agrees with what
    // addLocation registered.
    return LocationUtil.getReferenceId( locationAttributes, scAttributes, _references );
  }

  @Override
  public ILocationsReferences getLocationsReferences() {
    // This is not synchronized and returns the shared references object itself.
    return _references;
  }

  private static String getKey( ILocationAttributes locationAttributes ) {
    Properties location = locationAttributes.storeLocation();
    // A null stored location is keyed as empty properties.
    return LocationUtil.storeToString( (location != null) ? location : new Properties() );
  }
}
