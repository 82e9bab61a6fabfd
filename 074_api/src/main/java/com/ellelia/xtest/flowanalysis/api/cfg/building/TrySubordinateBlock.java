/*
 * Base for blocks attached to a try statement. It keeps a reference to the owning try block, which
 * is set at construction and never reassigned.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.ITryBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.ITrySubordinateBlock;

public abstract class TrySubordinateBlock extends ExceptionBlock implements ITrySubordinateBlock {

  private static final long serialVersionUID = 1L;

  private ITryBlock _tryBlock = null;


  protected TrySubordinateBlock( ITryBlock tryBlock, IExceptionBlockSourceRangeProvider sourceRange,
      ChangeableBlock containingBlock ) {
    super( sourceRange, containingBlock );
    _tryBlock = tryBlock;
  }


  public final ITryBlock getTryBlock() {
    return _tryBlock;
  }
}
