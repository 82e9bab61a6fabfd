/*
 * Packs a light token as a 64-bit value, with the lookup ID in the high 32 bits and the flags in
 * the low 32, and replaces either half without touching the other.
 */
package com.ellelia.xtest.dupcode.api.util;

public final class LightTokenUtil {

  private LightTokenUtil() {
    //hidden private constructor for util classes
  }

  public static int getFlags( long lightToken ) {
    return (int)( 0xFFFFFFFFL & lightToken);
  }

  public static int getLookupId( long lightToken ) {
    return (int)( lightToken >>> 32 );
  }

  public static long newLookupId( long lightToken, int lookupId ) {
    int flags = getFlags( lightToken );
    return toLightToken( lookupId, flags );
  }

  public static long newFlags( long lightToken, int flags ) {
    int lookupId = getLookupId( lightToken );
    return toLightToken( lookupId, flags );
  }

  public static long toLightToken( int lookupId, int flags ) {
    long longLookup = lookupId;
    longLookup = longLookup << 32;
    longLookup = longLookup & 0xFFFFFFFF_00000000L;
    long longFlags = flags;
    // This mask stops sign extension, e.g. flags -1 becomes 0xFFFFFFFF instead of filling the
    // lookup half with ones.
    longFlags = longFlags & 0x00000000_FFFFFFFFL;
    return longLookup | longFlags;
  }

}
