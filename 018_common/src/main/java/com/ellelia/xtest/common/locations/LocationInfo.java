package com.ellelia.xtest.common.locations;

import com.ellelia.xtest.common.api.ILocationInfo;

import java.net.URI;
import java.util.Properties;

/**
 * Location info of a stored location registered under a reference id.
 */
public class LocationInfo implements ILocationInfo {

  private final Properties _location;
  private final String _sLocRefId;

  public LocationInfo( Properties location, String sLocRefId ) {
    // A null location becomes an empty one, so getAttribute and getURI never meet null; getURI
    // then gives null.
    _location = (location != null) ? location : new Properties();
    _sLocRefId = sLocRefId;
  }

  /** @return the stored location (uri, projId, resProjPath, hash ...) */
  public Properties getLocation() {
    // This returns the held object and not a copy, so changes to it show in getAttribute and
    // getURI.
    return _location;
  }

  /** @return the reference id of the location */
  public String getLocRefId() {
    return _sLocRefId;
  }

  @Override
  public String getAttribute( String sName ) {
    return _location.getProperty( sName );
  }

  @Override
  public URI getURI() {
    return LocationUtil.getURI( _location );
  }

  @Override
  public String toString() {
    return _sLocRefId + ": " + _location;
  }
}
