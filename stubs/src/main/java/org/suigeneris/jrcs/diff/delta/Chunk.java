/*
 * Stands in for the JRCS diff library (org.suigeneris.jrcs), which no registry serves: a small line diff
 * (longest common subsequence) offering only the members that the callers use.
 */
package org.suigeneris.jrcs.diff.delta;

import java.util.Arrays;
import java.util.List;

/** A run of consecutive elements of a sequence, starting at a 0-based anchor. */
public class Chunk {

  private final int _anchor;
  private final List<Object> _elements;

  public Chunk( Object[] sequence, int anchor, int count ) {
    _anchor = anchor;
    _elements = Arrays.asList( Arrays.copyOfRange( sequence, anchor, anchor + count ) );
  }

  /** @return the 0-based position of the first element */
  public int anchor() {
    return _anchor;
  }

  public int size() {
    return _elements.size();
  }

  /** @return the 0-based position of the last element (anchor - 1 for an empty chunk) */
  public int last() {
    return _anchor + _elements.size() - 1;
  }

  /** @return the 1-based position of the first element */
  public int rcsfrom() {
    return _anchor + 1;
  }

  /** @return the 1-based position of the last element (rcsfrom() - 1 for an empty chunk) */
  public int rcsto() {
    return _anchor + _elements.size();
  }

  public List<Object> chunk() {
    return _elements;
  }

  @Override
  public String toString() {
    return rcsfrom() + "," + rcsto();
  }
}
