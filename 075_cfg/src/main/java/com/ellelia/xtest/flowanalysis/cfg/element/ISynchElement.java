package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;

/**
 * Represents a statement related to a synchronized block/method.
 */
public interface ISynchElement extends ISimpleFlowElement, IPathElement
{
  /**
   * Returns the object used to achieve a memory lock for this synchronization
   * element.
   */
  public ISimpleExpression getLocked();

  /**
   * Returns the expression used to achieve a memory lock for this
   * synchronization element.
   */
  public ISimpleExpression getOriginalLockedExpression();
}
