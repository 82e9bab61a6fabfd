/*
 * Stands in for the JRCS diff library (org.suigeneris.jrcs), which no registry serves: a small line diff
 * (longest common subsequence) offering only the members that the callers use.
 */
package org.suigeneris.jrcs.diff.delta;

/** Elements only in the original sequence. */
public class DeleteDelta extends Delta {

  public DeleteDelta( Chunk original, Chunk revised ) {
    super( original, revised );
  }
}
