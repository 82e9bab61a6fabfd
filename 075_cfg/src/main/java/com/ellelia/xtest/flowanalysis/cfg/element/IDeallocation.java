package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;

/**
 * Represents the deallocation statement (for languages that support it).
 */
public interface IDeallocation
  extends ISimpleFlowElement, IPathElement
{
  /**
   * Returns the expression targeting the deallocated object.
   */
  public ITyped getDeallocatedObject();
}
