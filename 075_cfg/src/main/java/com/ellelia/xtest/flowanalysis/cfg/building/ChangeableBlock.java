package com.ellelia.xtest.flowanalysis.cfg.building;

import com.ellelia.xtest.flowanalysis.cfg.element.ExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;

import java.io.Serializable;

/**
 * Used by CFG builder to track changeable exception blocks.
 * 
 */
public final class ChangeableBlock implements Serializable {

  private static final long serialVersionUID = 1L;

  private IExceptionBlock _exceptionBlock;
  private ChangeableBlock _containingBlock;

  /**
   * Constructor.
   * @param block block exception block
   * @param parentBlock parent exception block
   */
  public ChangeableBlock( IExceptionBlock block, ChangeableBlock parentBlock ) {

    _exceptionBlock = block;
    _containingBlock = parentBlock;

  }

  /**
   * Remove exception block associated with this object.
   */
  public void removeExceptionBlock() {

    // Afterwards getExceptionBlock falls through to the containing chain instead of returning
    // null.
    _exceptionBlock = null;

  }

  /**
   * Return exception block associated with this object or nearest containing block.
   * @return IExceptionBlock or null if none of the blocks in the chain has one.
   */
  public IExceptionBlock getExceptionBlock() {

    // An own block hides every containing one; the chain is walked only when this block's was
    // removed or never set.
    if( _exceptionBlock == null && _containingBlock != null ) {
      return _containingBlock.getExceptionBlock();
    }
    return _exceptionBlock;

  }

  /**
   * Returns the associated containing block.
   * @return containing block
   */
  public ChangeableBlock getContainingBlock() {

    return _containingBlock;

  }

  /**
   * Sets the associated containing block.
   * @param containingBlock containing block to set
   */
  public void setContainingBlock( ChangeableBlock containingBlock ) {

    _containingBlock = containingBlock;
    // Keeps the wrapped block's own parent link in step with this one, so both chains agree after
    // re-parenting.
    if( _exceptionBlock instanceof ExceptionBlock ) {
      ((ExceptionBlock)_exceptionBlock).setContainingBlock( containingBlock );
    }

  }
}
