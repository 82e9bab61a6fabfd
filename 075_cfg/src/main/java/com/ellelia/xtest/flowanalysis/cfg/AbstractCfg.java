package com.ellelia.xtest.flowanalysis.cfg;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.iterator.FlowGraphIterator;
import com.ellelia.xtest.flowanalysis.cfg.iterator.SequentialFlowGraphIterator;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Base of control flow graphs: iteration over the elements, forward from the leader and backward
 * from the terminals.
 */
public abstract class AbstractCfg implements ICfg, Serializable {

  /**
   * Changing this breaks reading graphs that were serialized earlier.
   */
  private static final long serialVersionUID = 1L;

  protected AbstractCfg() {
  }

  @Override
  public Iterator<IControlFlowElement> iterator() {
    // Forward iteration from the leader, so a for-each over a graph visits elements in flow order.
    return SequentialFlowGraphIterator.forwardIterator( this );
  }

  @Override
  public FlowGraphIterator backwardIterator() {
    // Starts at the terminals and walks against the flow.
    return SequentialFlowGraphIterator.backwardIterator( this );
  }
}
