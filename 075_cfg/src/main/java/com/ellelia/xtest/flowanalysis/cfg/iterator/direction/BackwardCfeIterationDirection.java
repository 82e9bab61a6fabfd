package com.ellelia.xtest.flowanalysis.cfg.iterator.direction;

import com.ellelia.xtest.flowanalysis.cfg.ICfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;

/**
 * Strategy for iteration over CFEs in backward order.
 */
public class BackwardCfeIterationDirection implements ICfeIterationDirection {

  /**
   * Holds no state, so the single INSTANCE can serve every iterator at the same time; the private
   * constructor keeps it the only one.
   */
  public IControlFlowElement[] getFirstElements( ICfg cfg ) {
    // Backward iteration starts from the terminals, so a graph without terminals yields no
    // elements.
    return cfg.getTerminals();
  }

  /**
   * The same rule as the forward direction, turned around: walking predecessors from the terminals
   * reaches every element that can lead to an exit.
   */
  public IControlFlowElement[] getFollowingElements( IControlFlowElement element ) {
    // Following elements in this direction are the predecessors of the given element.
    return element.getPreviousFlowElements();
  }

  /** Singleton instance */
  public static ICfeIterationDirection INSTANCE = new BackwardCfeIterationDirection();

  /**Private constructor.
   * Protects singleton. 
   */
  private BackwardCfeIterationDirection() {
  }
}
