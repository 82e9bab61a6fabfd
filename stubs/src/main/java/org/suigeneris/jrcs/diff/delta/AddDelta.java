/*
 * Stands in for the JRCS diff library (org.suigeneris.jrcs), which no registry serves: a small line diff
 * (longest common subsequence) offering only the members that the callers use.
 */
package org.suigeneris.jrcs.diff.delta;

/** Elements only in the revised sequence. */
public class AddDelta extends Delta {

  public AddDelta( Chunk original, Chunk revised ) {
    super( original, revised );
  }
}
