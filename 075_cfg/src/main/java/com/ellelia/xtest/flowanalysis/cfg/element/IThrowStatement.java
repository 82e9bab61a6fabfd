package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;

/**
 * Represents a throw statement in a method.
 */
public interface IThrowStatement extends IPossibleTerminal, IPathElement
{
  /**
   * Returns an expression returning thrown value of this statement.
   */
  public ITyped getThrownValue();
}
