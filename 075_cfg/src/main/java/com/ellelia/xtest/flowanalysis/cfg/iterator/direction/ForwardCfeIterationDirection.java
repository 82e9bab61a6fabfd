package com.ellelia.xtest.flowanalysis.cfg.iterator.direction;

import com.ellelia.xtest.flowanalysis.cfg.ICfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;

/**
 * Strategy for iteration over CFEs in forward order.
 */
public class ForwardCfeIterationDirection implements ICfeIterationDirection {

  /**
   * Forward iteration has at most one start, the leader, while the backward direction may start
   * from several terminals.
   */
  public IControlFlowElement[] getFirstElements( ICfg cfg ) {
    IControlFlowElement leader = cfg.getLeader();
    // A graph without a leader yields no starting elements.
    return (leader == null) ? UControlFlowElement.EMPTY : new IControlFlowElement[]{ leader };
  }

  /**
   * Holds no state, so INSTANCE is shared by all iterators and the private constructor keeps it
   * the only one.
   */
  public IControlFlowElement[] getFollowingElements( IControlFlowElement element ) {
    // Following elements in this direction are the successors of the given element.
    return element.getPossibleNextFlowElements();
  }
  
  /** Singleton instance */
  public static ICfeIterationDirection INSTANCE = new ForwardCfeIterationDirection();

  /**
   * Private constructor, to protect singleton.
   */
  private ForwardCfeIterationDirection() {
  }
}
