/*
 * Stands in for the JRCS diff library (org.suigeneris.jrcs), which no registry serves: a small line diff
 * (longest common subsequence) offering only the members that the callers use.
 */
package org.suigeneris.jrcs.util;

import java.util.ArrayList;
import java.util.List;

/** Text helpers. */
public class ToString {

  /** Splits a text into its lines (without the line ends); "\n", "\r\n" and "\r" end a line. */
  public static String[] stringToArray( String value ) {
    List<String> lines = new ArrayList<String>();
    int start = 0;
    int n = value.length();
    for( int i = 0; i < n; i++ ) {
      char c = value.charAt( i );
      if( c == '\n' || c == '\r' ) {
        lines.add( value.substring( start, i ) );
        if( c == '\r' && i + 1 < n && value.charAt( i + 1 ) == '\n' ) {
          i++;
        }
        start = i + 1;
      }
    }
    if( start < n ) {
      lines.add( value.substring( start ) );
    }
    return lines.toArray( new String[lines.size()] );
  }
}
