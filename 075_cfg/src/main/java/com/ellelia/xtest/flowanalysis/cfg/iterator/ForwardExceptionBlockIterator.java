package com.ellelia.xtest.flowanalysis.cfg.iterator;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.iterator.direction.ForwardCfeIterationDirection;
import com.ellelia.xtest.flowanalysis.cfg.utils.UExceptionBlock;

/**
 * @see #iterator(IExceptionBlock)
 */
public final class ForwardExceptionBlockIterator extends SequentialFlowGraphIterator {
  private IExceptionBlock _boundBlock;

  private ForwardExceptionBlockIterator() {
    super(ForwardCfeIterationDirection.INSTANCE);
  }

  @Override
  protected void enqueueFollowingElements(IControlFlowElement cfe) {
    for (IControlFlowElement nextElement : cfe.getPossibleNextFlowElements()) {
      // Successors outside the bound block are never queued, so the iteration stays inside it.
      if (UExceptionBlock.contains(_boundBlock, nextElement)) {
        enqueueFirst(nextElement);
      }
    }

    // Try-block linked elements go to the back, after the direct successors.
    for (IControlFlowElement nextElement : UExceptionBlock.getAllTryBlockLinkedElements(cfe)) {
      if (UExceptionBlock.contains(_boundBlock, nextElement)) {
        enqueueLast(nextElement);
      }
    }
  }

  private void initialize(IExceptionBlock exceptionBlock) {
    // The bound block is still unset while the leader is queued, but it is set before the first
    // next call reads it.
    this.initialize(exceptionBlock.getLeader());
    _boundBlock = exceptionBlock;
  }

  /**
   * The instance provided is bound to {@link IExceptionBlock} and iterates from leader of that block, adding to iterated
   * leader only those CFE that are contained by boundary block.
   *
   * @param exceptionBlock boundary for iterator
   * @return iterator for passed exception block
   */
  public static FlowGraphIterator iterator(IExceptionBlock exceptionBlock) {
    ForwardExceptionBlockIterator iterator = new ForwardExceptionBlockIterator();
    iterator.initialize(exceptionBlock);
    return iterator;
  }
}
