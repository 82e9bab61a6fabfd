/*
 * Iterates control flow elements forward or backward from a single queue, enqueuing each element
 * at most once. The static factories pick a direction and start either from a whole graph or from
 * one element. Every enqueue is recorded in the shared iterated-elements map and fetching takes
 * from the front, so enqueueFirst puts an element next in line while enqueueLast puts it at the
 * end.
 */
package com.ellelia.xtest.flowanalysis.api.cfg;

public class SequentialFlowGraphIterator extends FlowGraphIterator {

  protected SequentialFlowGraphIterator( ICfeIterationDirection iterationDirection ) {
    super( iterationDirection );
  }

  public static FlowGraphIterator forwardIterator( ICfg cfg ) {
    FlowGraphIterator iterator = new SequentialFlowGraphIterator( ForwardCfeIterationDirection.INSTANCE );
    iterator.initialize( cfg );
    return iterator;
  }

  public static FlowGraphIterator forwardIterator( IControlFlowElement cfe ) {
    FlowGraphIterator iterator = new SequentialFlowGraphIterator( ForwardCfeIterationDirection.INSTANCE );
    iterator.initialize( cfe );
    return iterator;
  }

  public static FlowGraphIterator backwardIterator( ICfg cfg ) {
    FlowGraphIterator iterator = new SequentialFlowGraphIterator( BackwardCfeIterationDirection.INSTANCE );
    iterator.initialize( cfg );
    return iterator;
  }

  public static FlowGraphIterator backwardIterator( IControlFlowElement cfe ) {
    FlowGraphIterator iterator = new SequentialFlowGraphIterator( BackwardCfeIterationDirection.INSTANCE );
    iterator.initialize( cfe );
    return iterator;
  }

  @Override
  final protected void enqueueFirst( IControlFlowElement cfe ) {
    if ( isNotYetAdded( cfe ) ) {
      _queue.addFirst( cfe );
    }
  }

  @Override
  final protected void enqueueLast( IControlFlowElement element ) {
    if ( isNotYetAdded( element ) ) {
      _queue.addLast( element );
    }
  }

  @Override
  final protected IControlFlowElement fetchFromQueue() {
    return _queue.removeFirst();
  }

  /**
   * put returns null only the first time an element is recorded, so any later enqueue of it is
   * ignored, even after it has been fetched.
   */
  private boolean isNotYetAdded( IControlFlowElement element ) {
    return _iteratedElementsMap.put( element, 0 ) == null;
  }

}
