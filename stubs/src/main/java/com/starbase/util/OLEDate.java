/*
 * Stands in for the StarTeam SDK for Java (com.starbase), which no registry serves. There is no StarTeam
 * server or SDK runtime here: connecting to a server fails, so the source control reports itself as
 * unavailable. Only the members that the callers use are offered.
 */
package com.starbase.util;

/** A date as stored by the server. */
public class OLEDate {

  private final long _time;

  public OLEDate( long time ) {
    _time = time;
  }

  public long getLongValue() {
    return _time;
  }
}
