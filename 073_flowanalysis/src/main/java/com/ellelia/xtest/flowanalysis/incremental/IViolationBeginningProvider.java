package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;

/**
 * Supplies violation beginning paths one at a time, until getNext returns null.
 */
public interface IViolationBeginningProvider {

  /**
   * Returns the next violation beginning path or <code>null</code> if no more beginnings are found.
   */
  FlowPath getNext();

  /**
   * If true, the depth-first path builder should be skipped.
   */
  boolean skipDepthFirstPathBuilder();

  /**
   * Single element was detected when getting violation beginning. This can be eliminated in violation post-process phase
   * or reported as a violation during enforce.
   */
  void setOneElementViolation( boolean isOneElementViolationFound );

}
