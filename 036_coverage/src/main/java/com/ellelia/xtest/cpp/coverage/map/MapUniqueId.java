/*
 * Holds the translation-unit id taken from a map header as a long built from its bytes. Equality,
 * hash code and text form all come from that long, so it can be used as a map key.
 */
package com.ellelia.xtest.cpp.coverage.map;

public class MapUniqueId {

  private final Long _uniqueId;

  /**
   * Shifts in one byte at a time, first byte most significant; each byte is added as a signed Java
   * byte value.
   */
  public MapUniqueId( byte[] uniqueId ) {
    long u = 0;
    for( int i = 0; i < uniqueId.length; i++ ) {
      u <<= 8;
      u += uniqueId[i];
    }
    _uniqueId = u;
  }

  @Override
  public int hashCode() {
    return _uniqueId.hashCode();
  }

  @Override
  public String toString() {
    return _uniqueId.toString();
  }

  @Override
  public boolean equals( Object object ) {
    if( this == object ) {
      return true;
    }

    if( !(object instanceof MapUniqueId) ) {
      return false;
    }

    MapUniqueId other = (MapUniqueId)object;
    return _uniqueId.equals( other._uniqueId );
  }
}
