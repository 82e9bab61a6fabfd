package com.ellelia.xtest.flowanalysis.analyser.pathbuilder;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;

/**
 * Creates all path state for given flow path.
 * <p>
 * User is able to use user-specific rules on the level of paths (this rule
 * depends on other paths). The user states should somehow point to memory of
 * existing paths to implement such rules.
 * <p>
 * Whole state, if implemented, should be propagated by FlowPath object so
 * the state factory is able to retrieve path-specific memory every time.
 */
public interface IPathStateFactory {

  /**
   * Returns the states to attach to the given path, one per rule state holder.
   */
  IPathState[] getPathStates( FlowPath path );
}
