package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.IExceptionBlock;

import java.io.Serializable;

/**
 * Wrapper of exception block to make it changeable.
 */
public final class ChangeableBlock
  implements Serializable
{
  private static final long serialVersionUID = 1;


  
  private IExceptionBlock _exceptionBlock = null;
  private ChangeableBlock _containingBlock = null;





  public ChangeableBlock (IExceptionBlock exceptionBlock, ChangeableBlock containingBlock){
    _exceptionBlock = exceptionBlock;
    _containingBlock = containingBlock;
  }
  
  
  
  
  /**
   * Removes exception block, so when calling getExceptionBlock(), the one in parent block will be returned.
   */
  public void removeExceptionBlock(){
    _exceptionBlock = null;
  }

  /**
   * Returns exception block held by this object or, if there is none, exception block held by the parent block.
   *
   * @return exception block which covers current execution point.
   */
  public IExceptionBlock getExceptionBlock(){
    // The lookup climbs the parent chain until it finds a block that is set; it gives null only at
    // the root.
    if (_exceptionBlock == null && _containingBlock != null){
      return _containingBlock.getExceptionBlock();
    }
    
    return _exceptionBlock;
  }
  
  /**
   * Returns block parent.
   */
  public ChangeableBlock getContainingBlock (){
    return _containingBlock;
  }
  
  /**
   * A held ExceptionBlock gets the same parent, so its own chain stays the same as this wrapper's.
   */
  public void setContainingBlock (ChangeableBlock containingBlock){
    _containingBlock = containingBlock;
    if (_exceptionBlock instanceof ExceptionBlock){
      ((ExceptionBlock)_exceptionBlock).setContainingBlock( containingBlock );
    }
  }
  
  
}
