package com.ellelia.jtest.util;

/**
 * Text utilities.
 */
public final class TextUtil {

  private TextUtil() {}

  /**
   * @return number of the non overlapping occurrences of <code>sSub</code> in <code>sText</code>,
   *         0 if either is empty
   */
  public static int countMatches( String sText, String sSub ) {
    if( sText == null || sSub == null || sText.isEmpty() || sSub.isEmpty() ) {
      return 0;
    }
    int count = 0;
    int idx = sText.indexOf( sSub );
    while( idx >= 0 ) {
      count++;
      // Searching resumes after the whole match, so "aaaa" with "aa" counts 2, not 3.
      idx = sText.indexOf( sSub, idx + sSub.length() );
    }
    return count;
  }
}
