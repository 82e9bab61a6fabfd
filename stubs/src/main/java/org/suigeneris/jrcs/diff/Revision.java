/*
 * Stands in for the JRCS diff library (org.suigeneris.jrcs), which no registry serves: a small line diff
 * (longest common subsequence) offering only the members that the callers use.
 */
package org.suigeneris.jrcs.diff;

import java.util.ArrayList;
import java.util.List;

import org.suigeneris.jrcs.diff.delta.Delta;

/** The differences between two sequences: deltas in the order of the original sequence. */
public class Revision {

  private final List<Delta> _deltas = new ArrayList<Delta>();

  public void addDelta( Delta delta ) {
    _deltas.add( delta );
  }

  public Delta getDelta( int i ) {
    return _deltas.get( i );
  }

  public int size() {
    return _deltas.size();
  }

  @Override
  public String toString() {
    return _deltas.toString();
  }
}
