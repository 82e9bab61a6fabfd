package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;

/**
 * Represents a return statement in a method.
 */
public interface IReturnStatement extends IPossibleTerminal, IPathElement
{
  /**
   * Returns an expression of the returned value or null if none.
   */
  public ISimpleExpression getReturnedValue();
}
