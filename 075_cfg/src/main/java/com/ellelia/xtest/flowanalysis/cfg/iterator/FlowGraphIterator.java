package com.ellelia.xtest.flowanalysis.cfg.iterator;

import com.ellelia.xtest.flowanalysis.cfg.ICfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.iterator.direction.ICfeIterationDirection;
import com.ellelia.xtest.flowanalysis.cfg.utils.UExceptionBlock;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Iterator over CFG elements. Initialization method is {@link #initialize(ICfg)}. Remaining methods are for internal
 * usage at extending classes.
 */
public abstract class FlowGraphIterator implements Iterator<IControlFlowElement> {
  private final ICfeIterationDirection _iterationDirection;
  protected final LinkedList<IControlFlowElement> _queue = new LinkedList<>();
  /**
   * Keyed by identity, so elements whose equals would match are still tracked apart.
   */
  protected final Map<IControlFlowElement, Integer> _iteratedElementsMap = new IdentityHashMap<>();

  /**
   * Constructor takes direction associated to this iterator.
   *
   * @param iterationDirection iteration direction to be set
   */
  protected FlowGraphIterator(ICfeIterationDirection iterationDirection) {
    _iterationDirection = iterationDirection;
  }

  /**
   * Not supported operation.
   */
  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  @Override
  public final IControlFlowElement next() {
    IControlFlowElement currentElement = fetchFromQueue();
    // Successors are queued when an element is returned, so hasNext depends on next having been
    // called.
    enqueueFollowingElements(currentElement);
    return currentElement;
  }

  @Override
  public boolean hasNext() {
    return !_queue.isEmpty();
  }

  /**
   * Initializes iteration with CFG.
   * 
   * @param cfg CFG to be iterated
   */
  protected void initialize(ICfg cfg) {
    IControlFlowElement[] cfes = _iterationDirection.getFirstElements(cfg);
    for (int i = 0; i < cfes.length; i += 1) {
      enqueueFirst(cfes[i]);
    }
  }

  /**
   * Initializes iteration with element provided by parameter.
   * 
   * @param cfe element to initialize iterator
   */
  protected void initialize(IControlFlowElement cfe) {
    // A null start leaves the queue empty, so hasNext is false straight away.
    if (cfe != null) {
      enqueueFirst(cfe);
    }
  }

  protected abstract void enqueueFirst(IControlFlowElement cfe);

  protected abstract void enqueueLast(IControlFlowElement cfe);

  protected final void enqueueLast(List<IControlFlowElement> collection) {
    for (Iterator<IControlFlowElement> it = collection.iterator(); it.hasNext();) {
      enqueueLast(it.next());
    }
  }

  protected void enqueueFollowingElements(IControlFlowElement cfe) {
    IControlFlowElement[] cfes = _iterationDirection.getFollowingElements(cfe);
    for (int i = 0; i < cfes.length; i += 1) {
      // Normal successors go to the front, and try-block linked elements go to the back below.
      enqueueFirst(cfes[i]);
    }

    // if element from try block than add all try block linked element
    enqueueLast(UExceptionBlock.getAllTryBlockLinkedElements(cfe));
  }

  protected abstract IControlFlowElement fetchFromQueue();

  /**
   * Needed to check if all CFE is reached by some descendant iterator.
   *
   * @return elements reached so far
   */
  Set<IControlFlowElement> getReachedElements() {
    // Live view of the map's keys; it grows as iteration goes on.
    return _iteratedElementsMap.keySet();
  }
}
