package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.building.ChangeableBlock;
import com.ellelia.xtest.flowanalysis.cfg.building.IExceptionBlockSourceRangeProvider;

/**
 * Implementation of <code>IFinallyBlock</code> interface.
 */
public class FinallyBlock extends TrySubordinateBlock implements IFinallyBlock {
  private static final long serialVersionUID = 1L;

  /**
   * Creates new finally block.
   * 
   * @param tryBlock - raw try block end of this finally block
   * @param sourceRange - source range of whole try-catch-finally statement
   * @param containingBlock - changeable block containing this element
   */
  public FinallyBlock( ITryBlock tryBlock, IExceptionBlockSourceRangeProvider sourceRange, ChangeableBlock containingBlock ) {
    // The try block, source range and containing block are passed unchanged to
    // TrySubordinateBlock.
    super( tryBlock, sourceRange, containingBlock );
  }
  
}
