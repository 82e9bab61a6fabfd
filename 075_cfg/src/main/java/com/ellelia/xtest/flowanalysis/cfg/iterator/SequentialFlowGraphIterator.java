package com.ellelia.xtest.flowanalysis.cfg.iterator;

import com.ellelia.xtest.flowanalysis.cfg.ICfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.iterator.direction.BackwardCfeIterationDirection;
import com.ellelia.xtest.flowanalysis.cfg.iterator.direction.ForwardCfeIterationDirection;
import com.ellelia.xtest.flowanalysis.cfg.iterator.direction.ICfeIterationDirection;

/**
 * Provides LIFO control flow element iteration through entire method CFG.
 */
public class SequentialFlowGraphIterator extends FlowGraphIterator {

  protected SequentialFlowGraphIterator(ICfeIterationDirection iterationDirection) {
    super(iterationDirection);
  }

  /**
   * Creates {@link FlowGraphIterator} for forward traverse{@link FlowGraphIterator}. The iterator adds new following
   * elements to the top of the queue and never includes already included element.
   * 
   * @param cfg CFG of method
   * @return new iterator based on {@link ForwardCfeIterationDirection}
   */
  public static FlowGraphIterator forwardIterator(ICfg cfg) {
    FlowGraphIterator iterator = new SequentialFlowGraphIterator(ForwardCfeIterationDirection.INSTANCE);
    iterator.initialize(cfg);
    return iterator;
  }

  /**
   * Creates {@link FlowGraphIterator} for forward traverse{@link FlowGraphIterator}. The iterator adds new following
   * elements to the top of the queue and never includes already included element.
   * 
   * @param cfe {@link IControlFlowElement element} of method CFG, which used as starting point of iteration.
   * @return new iterator based on {@link ForwardCfeIterationDirection}
   */
  public static FlowGraphIterator forwardIterator(IControlFlowElement cfe) {
    FlowGraphIterator iterator = new SequentialFlowGraphIterator(ForwardCfeIterationDirection.INSTANCE);
    iterator.initialize(cfe);
    return iterator;
  }

  /**
   * Creates {@link FlowGraphIterator} for backward traverse{@link FlowGraphIterator}. The iterator adds new following
   * elements to the top of the queue and never includes already included element.
   * 
   * @param cfg CFG of method
   * @return iterator based on {@link BackwardCfeIterationDirection}
   */
  public static FlowGraphIterator backwardIterator(ICfg cfg) {
    FlowGraphIterator iterator = new SequentialFlowGraphIterator(BackwardCfeIterationDirection.INSTANCE);
    iterator.initialize(cfg);
    return iterator;
  }

  /**
   * Creates {@link FlowGraphIterator} for backward traverse{@link FlowGraphIterator}. The iterator adds new following
   * elements to the top of the queue and never includes already included element.
   * 
   * @param cfe {@link IControlFlowElement element} of method CFG, which used as starting point of iteration.
   * @return iterator based on {@link BackwardCfeIterationDirection}
   */
  public static FlowGraphIterator backwardIterator(IControlFlowElement cfe) {
    FlowGraphIterator iterator = new SequentialFlowGraphIterator(BackwardCfeIterationDirection.INSTANCE);
    iterator.initialize(cfe);
    return iterator;
  }

  @Override
  protected final void enqueueFirst(IControlFlowElement cfe) {
    if (isNotYetAdded(cfe)) {
      // Adding to the front and removing from the front gives last-in-first-out, depth-first
      // order.
      _queue.addFirst(cfe);
    }
  }

  @Override
  protected final void enqueueLast(IControlFlowElement cfe) {
    if (isNotYetAdded(cfe)) {
      _queue.addLast(cfe);
    }
  }

  @Override
  protected final IControlFlowElement fetchFromQueue() {
    // Throws NoSuchElementException when the queue is empty.
    return _queue.removeFirst();
  }

  private boolean isNotYetAdded(IControlFlowElement cfe) {
    // Marks the element as added while testing it, so each element is queued at most once for the
    // life of the iterator.
    return _iteratedElementsMap.put(cfe, Integer.valueOf(0)) == null;
  }

}
