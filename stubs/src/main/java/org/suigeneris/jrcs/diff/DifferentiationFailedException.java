/*
 * Stands in for the JRCS diff library (org.suigeneris.jrcs), which no registry serves: a small line diff
 * (longest common subsequence) offering only the members that the callers use.
 */
package org.suigeneris.jrcs.diff;

/** Thrown when two sequences cannot be compared. */
public class DifferentiationFailedException extends Exception {

  private static final long serialVersionUID = 1L;

  public DifferentiationFailedException( String message ) {
    super( message );
  }
}
