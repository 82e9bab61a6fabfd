/*
 * Stands in for the StarTeam SDK for Java (com.starbase), which no registry serves. There is no StarTeam
 * server or SDK runtime here: connecting to a server fails, so the source control reports itself as
 * unavailable. Only the members that the callers use are offered.
 */
package com.starbase.diff;

/** A failed comparison. */
public class DiffException extends Exception {

  private static final long serialVersionUID = 1L;

  public DiffException( String message ) {
    super( message );
  }
}
