package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;

/**
 * Marks a control flow element that may affect the control flow depending on
 * whether some logical expression is satisfied.
 */
public interface IConditional
  extends IControlFlowElement, IPathElement
{
  /**
   * Returns the expression that affects the control flow from this statement.
   */
  public ISimpleExpression getControlValue();
}
