/*
 * Key that pairs a coverage type id with a location hash, for hash-based lookups. Two keys are
 * equal when their type ids match, compared null-aware through UObject.equals, and their hashes
 * are equal. The hash code adds the location hash to the type id's hash.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.UObject;

/**
 * Attributes of family coverage data (supplied by different reports)
 * for a source file.
 * 
 *
 */
public class LocHashKey {

  public static final LocRefKey[] EMPTY = new LocRefKey[ 0 ];

  private final String _sCvgTypeId;
  private final int _locationHash;
  
  public LocHashKey( String sCvgTypeId, int locationHash ) {
    _sCvgTypeId = sCvgTypeId;
    _locationHash = locationHash;
  }

  public String getCvgTypeId() {
    return _sCvgTypeId;
  }

  public int getLocationHash() {
    return _locationHash;
  }

  @Override
  public boolean equals( Object obj ) {
    if (!(obj instanceof LocHashKey)) {
      return false;
    }
    LocHashKey key = (LocHashKey)obj;
    if (UObject.equals( _sCvgTypeId, key._sCvgTypeId )
      && _locationHash == key._locationHash) {
      return true;
    }
    return false;
  }
  
  @Override
  public int hashCode() {
    // Int addition wraps on overflow, and this stays consistent with equals.
    return _locationHash + _sCvgTypeId.hashCode();
  }

}
