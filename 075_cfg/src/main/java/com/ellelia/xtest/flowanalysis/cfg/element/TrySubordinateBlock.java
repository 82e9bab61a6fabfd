/*
 * Base for blocks that belong to a try block: it stores the given try block next to the
 * exception-block state from its source range and containing block, and returns that same
 * reference unchanged.
 */
package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.building.ChangeableBlock;
import com.ellelia.xtest.flowanalysis.cfg.building.IExceptionBlockSourceRangeProvider;

/**
 * See {@link ITrySubordinateBlock}.
 */
abstract public class TrySubordinateBlock extends ExceptionBlock implements ITrySubordinateBlock {

  private static final long serialVersionUID = 1L;

  private ITryBlock _tryBlock = null;
  
  protected TrySubordinateBlock(final ITryBlock tryBlock, 
                                final IExceptionBlockSourceRangeProvider sourceRange, 
                                final ChangeableBlock containingBlock) {
    super(sourceRange, containingBlock);
    // This class never reassigns the reference after construction; a null argument stays null.
    _tryBlock = tryBlock;
  }
 
  /**
   * Return the beginning of try-'construct'.
   */
  @Override
  public final ITryBlock getTryBlock() {
    return _tryBlock;
  }

}
