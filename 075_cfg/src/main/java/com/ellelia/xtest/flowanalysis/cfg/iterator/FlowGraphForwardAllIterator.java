/*
 * Forward iteration that also reaches elements the forward walk misses. Terminals, and
 * predecessors of visited elements that have not been reached, are parked in a set. When the
 * normal LIFO queue runs dry, hasNext pushes them onto the queue and the walk continues forward
 * from there. The parent's enqueue check skips elements that were already added.
 */
package com.ellelia.xtest.flowanalysis.cfg.iterator;

import com.ellelia.xtest.flowanalysis.cfg.ICfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPossibleTerminal;
import com.ellelia.xtest.flowanalysis.cfg.iterator.direction.ForwardCfeIterationDirection;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Forward iterator with previous elements information. Can be used to iterate through entire CFG even if CFEs are lost.
 */
public final class FlowGraphForwardAllIterator extends SequentialFlowGraphIterator {
  /**
   * Set that keeps insertion order and drops duplicates; if an entry is later reached forward, the
   * parent's enqueue ignores it.
   */
  private final Collection<IControlFlowElement> _prevElements = new LinkedHashSet<>();

  private FlowGraphForwardAllIterator() {
    super(ForwardCfeIterationDirection.INSTANCE);
  }

  @Override
  public boolean hasNext() {
    if (super.hasNext()) {
      return true;
    }

    // check if there are some previous elements not included in forward iteration
    for (Iterator<IControlFlowElement> it = _prevElements.iterator(); it.hasNext();) {
      // Each one is pushed to the front, so the last parked element is fetched first; the set is
      // emptied as it goes.
      enqueueFirst(it.next());
      it.remove();
    }
    return super.hasNext();
  }

  @Override
  protected void enqueueFollowingElements(IControlFlowElement cfe) {
    super.enqueueFollowingElements(cfe);
    IControlFlowElement[] previous = cfe.getPreviousFlowElements();
    for (int i = 0; i < previous.length; i += 1) {
      IControlFlowElement element = previous[i];
      // Only elements not yet added at this moment are parked.
      if (!_iteratedElementsMap.containsKey(element)) {
        _prevElements.add(element);
      }
    }
  }

  @Override
  protected void initialize(ICfg cfg) {
    // Start elements are enqueued and marked before the terminals are parked.
    super.initialize(cfg);
    IPossibleTerminal[] terminals = cfg.getTerminals();
    for (int i = 0; i < terminals.length; i += 1) {
      _prevElements.add(terminals[i]);
    }
  }

  public static FlowGraphForwardAllIterator iterator(ICfg cfg) {
    FlowGraphForwardAllIterator iterator = new FlowGraphForwardAllIterator();
    iterator.initialize(cfg);
    return iterator;
  }
}
