package com.ellelia.dtp.shared;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Makes name based UUIDs from lists of strings.
 */
public final class UuidUtil {

  private UuidUtil() {
  }

  /**
   * Returns the name based UUID of the given parts. Every part counts with its length, so the
   * UUID of {"ab", "c"} differs from the UUID of {"a", "bc"}, and a <code>null</code> part differs
   * from an empty one.
   * 
   * @param asParts the parts, each may be <code>null</code>
   * @return the UUID in its usual text form
   */
  public static String getUuid( String[] asParts ) {
    // Each part is written as its length, a colon and its text, so {"ab", "c"} gives "2:ab1:c" and
    // {"a", "bc"} gives "1:a2:bc".
    StringBuilder sb = new StringBuilder();
    for( String sPart : asParts ) {
      if( sPart == null ) {
        // A length is never negative, so the "-1:" marker for null cannot match the encoding of
        // any real part, including the empty one ("0:").
        sb.append( "-1:" ); //$NON-NLS-1$
      } else {
        sb.append( sPart.length() ).append( ':' ).append( sPart );
      }
    }
    // This makes a version 3 UUID from the UTF-8 bytes, so equal parts always give the same UUID.
    return UUID.nameUUIDFromBytes( sb.toString().getBytes( StandardCharsets.UTF_8 ) ).toString();
  }

}
