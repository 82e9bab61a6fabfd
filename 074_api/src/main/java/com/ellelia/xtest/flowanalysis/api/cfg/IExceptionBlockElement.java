package com.ellelia.xtest.flowanalysis.api.cfg;

/**
 * Interface for control flow elements and variables definitions within
 * exception blocks.
 */
public interface IExceptionBlockElement {
  
  /**
   * Returns containing exception block.
   * @return containing exception block or <code>null</code> if 
   * the block containing element is default CFG
   */
  public IExceptionBlock getContainingBlock();

}
