package com.ellelia.xtest.flowanalysis.api.cfg;

/**
 * Iterates over elements stored in given exception block, in forward order.
 * Starts with leader of exception block.
 * Iteration is limited to CFEs contained in given exception block, all flow links
 * leading out of exception block are ignored.
 */
public final class ForwardExceptionBlockIterator extends SequentialFlowGraphIterator {
  
  /**
   * Returns instance of iterator correctly initialized to given exception block.
   * @param exceptionBlock given exception block to be iterated, not <code>null</code>
   * @return new iterator instance
   */
  public static FlowGraphIterator iterator(IExceptionBlock exceptionBlock){
    ForwardExceptionBlockIterator iterator = new ForwardExceptionBlockIterator();
    iterator.initialize(exceptionBlock);
    return iterator;
  }
  
  /** Private constructor, protects instantiation of iterator. */
  private ForwardExceptionBlockIterator(){
    super(ForwardCfeIterationDirection.INSTANCE);
  }
  
  protected void enqueueFollowingElements(IControlFlowElement cfe) {
    IControlFlowElement[] following = cfe.getPossibleNextFlowElements();
    for(int i = 0; i < following.length; ++i) {
      IControlFlowElement element = following[i];
      // Successors outside the bound block are dropped, so the walk never leaves it.
      if(UExceptionBlock.contains(_boundBlock, element)) {
        enqueueFirst(element);
      }
    }
    
    for(IControlFlowElement element : UExceptionBlock.getAllTryBlockLinkedElements(cfe)) {
      if(UExceptionBlock.contains(_boundBlock, element)) {
        // Try-linked elements are queued last and only when they lie inside the bound block.
        enqueueLast(element);
      }
    }
  }
  
  /**
   * Initializes iterator to point to first control flow element of given
   * exception block.
   * @param exceptionBlock given exception block
   */
  private void initialize(IExceptionBlock exceptionBlock){
    // The leader is queued before the bound block is set, which is harmless because the block is
    // first used when next() expands an element.
    initialize(exceptionBlock.getLeader());
    _boundBlock = exceptionBlock;
  }
  
  /** Exception block that bounds iteration of this iterator. */
  private IExceptionBlock _boundBlock;

}
