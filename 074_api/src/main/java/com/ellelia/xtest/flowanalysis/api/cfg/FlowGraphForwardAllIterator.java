package com.ellelia.xtest.flowanalysis.api.cfg;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Iterates over all elements of control flow graph in certain order.
 */
public final class FlowGraphForwardAllIterator extends SequentialFlowGraphIterator {

  /**
   * Returns instance of iterator correctly initialized to given graph.
   * @param cfg given control flow graph
   * @return new iterator instance
   */
  public static FlowGraphForwardAllIterator iterator(ICfg cfg) {
    final FlowGraphForwardAllIterator iterator = new FlowGraphForwardAllIterator();
    iterator.initialize(cfg);
    return iterator;
  }

  /**
   * Private constructor, protects instantiation of iterator.
   */
  private FlowGraphForwardAllIterator() {
    super(ForwardCfeIterationDirection.INSTANCE);
  }

  public boolean hasNext() {
    // Once the forward walk runs dry, predecessors not yet visited are queued as new starting
    // points, so elements unreachable from the leader are still returned.
    if(super.hasNext()) {
      return true;
    }
    Iterator<IControlFlowElement> it = _prevElements.iterator();
    while(it.hasNext()) {
      // Each element is removed after queuing, so it becomes a new start only once.
      enqueueFirst(it.next());
      it.remove();
    }
    return super.hasNext();
  }

  protected void enqueueFollowingElements(IControlFlowElement cfe) {
    super.enqueueFollowingElements(cfe);
    IControlFlowElement[] prevElements = cfe.getPreviousFlowElements();
    for(int i = 0; i < prevElements.length; ++i) {
      IControlFlowElement element = prevElements[i];
      // Only predecessors not yet iterated are kept as later starting points.
      if(!_iteratedElementsMap.containsKey(element)) {
        _prevElements.add(element);
      }
    }
  }

  protected void initialize(ICfg cfg) {
    super.initialize(cfg);
    IPossibleTerminal[] terminals = cfg.getTerminals();
    for(int i = 0; i < terminals.length; ++i) {
      // Terminals are seeded as starting points so that code leading only to a terminal is reached
      // even when the leader cannot reach it.
      _prevElements.add(terminals[i]);
    }
  }

  private final Collection<IControlFlowElement> _prevElements = new LinkedHashSet<IControlFlowElement>();


}
