package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.IFinallyBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.ITryBlock;

/**
 * An implementation of {@link IFinallyBlock} for {@link CfgBuilder}.
 */
public class FinallyBlock extends TrySubordinateBlock implements IFinallyBlock {

  /**
   * The try block passed in is the try block that this finally belongs to.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Class constructor specifying the parent block.
   * 
   * @param tryBlock
   *          {@link ITryBlock}
   * @param sourceRange
   *          {@link IExceptionBlockSourceRangeProvider}
   */
  public FinallyBlock( ITryBlock tryBlock, //
                       IExceptionBlockSourceRangeProvider sourceRange, //
                       ChangeableBlock containingBlock ) {
    super(tryBlock, sourceRange, containingBlock);
  }

}
