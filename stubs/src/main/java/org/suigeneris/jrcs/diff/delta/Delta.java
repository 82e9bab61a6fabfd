/*
 * Stands in for the JRCS diff library (org.suigeneris.jrcs), which no registry serves: a small line diff
 * (longest common subsequence) offering only the members that the callers use.
 */
package org.suigeneris.jrcs.diff.delta;

/** One difference: a chunk of the original sequence and the chunk of the revised one that replaces it. */
public abstract class Delta {

  private final Chunk _original;
  private final Chunk _revised;

  protected Delta( Chunk original, Chunk revised ) {
    _original = original;
    _revised = revised;
  }

  public Chunk getOriginal() {
    return _original;
  }

  public Chunk getRevised() {
    return _revised;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + _original + " -> " + _revised + "]";
  }
}
