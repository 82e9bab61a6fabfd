/*
 * Value key made of a coverage type id and a location reference, used for example to collect
 * failed files in a hash set.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.UObject;

public class LocRefKey{

  /**
   * Shared zero-length array, so callers need not allocate empty arrays.
   */
  public static final LocRefKey[] EMPTY = new LocRefKey[ 0 ];

  private final String _sCvgTypeId;
  private final String _sLocationRef;

  public LocRefKey( String sCvgTypeId, String sLocationRef ) {
    _sCvgTypeId = sCvgTypeId;
    _sLocationRef = sLocationRef;
  }

  public String getCvgTypeId() {
    return _sCvgTypeId;
  }
  
  public String getLocationRef() {
    return _sLocationRef;
  }

  @Override
  public boolean equals( Object obj ) {
    if( !(obj instanceof LocRefKey) ) {
      return false;
    }

    LocRefKey key = (LocRefKey)obj;
    if( UObject.equals( _sCvgTypeId, key._sCvgTypeId ) && 
        UObject.equals( _sLocationRef, key._sLocationRef ) ) {
      return true;
    }
    return false;
  }

  /**
   * Sums both hashes, which matches equals because equal keys have equal strings; both fields are
   * dereferenced, so keys put in hash collections need non-null values.
   */
  @Override
  public int hashCode() {
    return _sLocationRef.hashCode() + _sCvgTypeId.hashCode();
  }
  
}
