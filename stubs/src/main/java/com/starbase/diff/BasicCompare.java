/*
 * Stands in for the StarTeam SDK for Java (com.starbase), which no registry serves. There is no StarTeam
 * server or SDK runtime here: connecting to a server fails, so the source control reports itself as
 * unavailable. Only the members that the callers use are offered.
 */
package com.starbase.diff;

/** How two lines are compared. Flag 1 (with 16) ignores white space. */
public class BasicCompare {

  private final int _flags;

  public BasicCompare() {
    this( 0, null );
  }

  public BasicCompare( int flags, Object options ) {
    _flags = flags;
  }

  boolean equal( String s1, String s2 ) {
    if( (_flags & 1) != 0 ) {
      return s1.replaceAll( "\\s+", "" ).equals( s2.replaceAll( "\\s+", "" ) );
    }
    return s1.equals( s2 );
  }
}
