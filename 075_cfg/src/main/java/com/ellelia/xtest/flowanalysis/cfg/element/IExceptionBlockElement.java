package com.ellelia.xtest.flowanalysis.cfg.element;

/**
 * Represents a source unit that may be contained within an exception block.
 */
public interface IExceptionBlockElement
{
  /**
   * Returns the containing exception block (catch or finally).
   */
  public IExceptionBlock getContainingBlock();
}
