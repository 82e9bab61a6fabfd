package com.ellelia.xtest.flowanalysis.cfg.element;

/**
 * Represents a control flow block related to a try block (catch and finally).
 */
public interface ITrySubordinateBlock extends IExceptionBlock
{
  /**
   * Returns a try block associated with this block.
   */
  public ITryBlock getTryBlock();
}
