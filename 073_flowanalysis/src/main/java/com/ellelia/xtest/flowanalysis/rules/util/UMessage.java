package com.ellelia.xtest.flowanalysis.rules.util;

import java.util.regex.Pattern;

/**
 * Helpers for rule message patterns.
 */
public final class UMessage {

  private UMessage() {}

  /**
   * Returns the index of the pattern the message was made from: either the pattern itself or the
   * pattern with its {n} placeholders filled in; -1 when no pattern matches.
   */
  public static int getIndexOfMessage( String[] aPatterns, String sMessage ) {
    if( aPatterns == null || sMessage == null ) {
      return -1;
    }
    // Exact matches are tried first, so a pattern equal to the message wins over an earlier
    // pattern whose placeholders would also fit it.
    for( int i = 0; i < aPatterns.length; i++ ) {
      if( sMessage.equals( aPatterns[i] ) ) {
        return i;
      }
    }
    for( int i = 0; i < aPatterns.length; i++ ) {
      if( aPatterns[i] != null && toRegex( aPatterns[i] ).matcher( sMessage ).matches() ) {
        return i;
      }
    }
    return -1;
  }

  private static Pattern toRegex( String sPattern ) {
    StringBuilder sb = new StringBuilder();
    // A doubled apostrophe becomes one, as it does in a filled-in message. Each {n} matches any
    // text, line breaks included. The limit -1 keeps a trailing empty part, so a closing
    // placeholder still gets its wildcard.
    String[] aParts = sPattern.replace( "''", "'" ).split( "\\{\\d+\\}", -1 ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    for( int i = 0; i < aParts.length; i++ ) {
      if( i > 0 ) {
        sb.append( "(?s:.*)" ); //$NON-NLS-1$
      }
      // Literal text is quoted, so regex characters in the pattern match only themselves.
      sb.append( Pattern.quote( aParts[i] ) );
    }
    return Pattern.compile( sb.toString(), Pattern.DOTALL );
  }
}
