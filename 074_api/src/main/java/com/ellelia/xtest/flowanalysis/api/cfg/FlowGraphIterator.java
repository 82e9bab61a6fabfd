package com.ellelia.xtest.flowanalysis.api.cfg;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Iterator iterating over control flow elements of CFG in certain order. This implementation
 * guarantees visiting a CFE only once. This behavior can be used by
 * sub-classes.
 * 
 */
public abstract class FlowGraphIterator implements Iterator<IControlFlowElement> {
  
  /**
   * Constructor setting direction of iteration.
   * @param iterationDirection the direction of iteration, not <code>null</code>
   */
  protected FlowGraphIterator( ICfeIterationDirection iterationDirection ) {
    _iterationDirection = iterationDirection;
  }
  
  /* (non-Javadoc)
   * @see java.util.Iterator#remove()
   */
  public void remove() throws UnsupportedOperationException{
    // Removal is not supported because the iteration state lives in the queue and the visited map.
    throw new UnsupportedOperationException();
  }
  
  /* (non-Javadoc)
   * @see java.util.Iterator#next()
   */
  public final IControlFlowElement next(){
    // The successors of the returned element are queued before it is handed out, so hasNext
    // already reflects them.
    IControlFlowElement currentElement = fetchFromQueue();
    enqueueFollowingElements(currentElement);
    return currentElement;
  }
  
  /* (non-Javadoc)
   * @see java.util.Iterator#hasNext()
   */
  public boolean hasNext(){
    // Subclasses may override this to add more elements once the queue is empty.
    return !_queue.isEmpty();
  }
  
  /**
   * Initializes iterator to point to first control flow elements of given 
   * control flow graph.
   * @param cfg control flow graph the iterator is initialized to
   */
  protected void initialize(ICfg cfg){
    IControlFlowElement[] cfes = _iterationDirection.getFirstElements(cfg);
    for(int i = 0; i < cfes.length; ++i) {
      enqueueFirst(cfes[i]);
    }
  }
  
  /**
   * Initializes iterator to point to given control flow element.
   * @param cfe given element 
   */
  protected void initialize(IControlFlowElement cfe){
    // A null start element leaves the queue empty, so hasNext is false at once.
    if(cfe != null){
      enqueueFirst(cfe);
    }
  }
  
  /**
   * Adds control flow element to the iterator's collection so that it is
   * the first element to be processed.
   * @param cfe the control flow element to be processed, not <code>null</code>
   */
  protected abstract void enqueueFirst(IControlFlowElement cfe);
   
  /**
   * Adds control flow element to the iterator's collection so that it is
   * the last element to be processed.
   * @param cfe the control flow element to be processed, may be <code>null</code>
   */
  protected abstract void enqueueLast(IControlFlowElement cfe);
  
  /**
   * Adds all control flow elements to the iterator's collection so that 
   * they are the last elements to be processed.
   * @param collection list with control flow elements to be processed
   *   last, not <code>null</code>
   */
  protected final void enqueueLast(List<IControlFlowElement> collection) {
    Iterator<IControlFlowElement> iterator = collection.iterator();
    while(iterator.hasNext()){
      enqueueLast(iterator.next());
    }
  }
  
  /**
   * Returns the first control flow element stored in the iterator's
   * collection or null if there is no such element.
   * @return the control flow element
   */
  protected abstract IControlFlowElement fetchFromQueue();
  
  /**
   * Puts all following control flow elements of the given control flow
   * element (in the iteration direction) at the front of the contained
   * collection, and elements linked through try blocks at its end.
   * @param cfe the given control flow element
   */
  protected void enqueueFollowingElements(IControlFlowElement cfe){
    IControlFlowElement[] cfes = _iterationDirection.getFollowingElements(cfe);
    for(int i = 0; i < cfes.length; ++i ){
      // Successors go to the front, giving a depth-first order in the iteration direction.
      enqueueFirst(cfes[i]);
    }
    // Elements linked through try blocks go to the end, so they are visited after the normal flow.
    enqueueLast(UExceptionBlock.getAllTryBlockLinkedElements(cfe));
  }
  
  /**
   * Returns elements that were visited.
   */
  Set<IControlFlowElement> getReachedElements(){
    return _iteratedElementsMap.keySet();
  }
  
  /**
   * Strategy for finding following (in relation to this iterator) 
   * control flow elements in CFG.
   */
  private final ICfeIterationDirection _iterationDirection;
  /**
   * Represents the collection holding iterator state, so that iteration can be executed.
   * For every call to {@link #next()} returns head of this collection.
   */
  protected final LinkedList<IControlFlowElement> _queue = new LinkedList<IControlFlowElement>();
  /**
   * Maps control flow element to integer counters. Presence of
   * the key in this map prevents iterator from multiple processing of control flow element.
   * Adding an element to iteration structure is possible only if it is not
   * stored in this map.
   */
  protected final Map<IControlFlowElement,Integer> _iteratedElementsMap = new IdentityHashMap<IControlFlowElement,Integer>();
  
}
