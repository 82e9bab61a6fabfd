package com.ellelia.xtest.flowanalysis.api.cfg;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.path.IPathElement;

/**
 * Conditional control flow element ({@link IIfStatement}, {@link ISwitchStatement}, 
 * {@link IAssert}, etc.) is an element that takes one
 * or more values as input and selects one of the following
 * elements as next element of the flow depending on values passed as input.
 */
public interface IConditional extends IControlFlowElement, IPathElement {
  /**
   * Returns value that controls flow branch taken by this control
   * flow element (as in switch statement selector controls the case
   * branch).
   * @return expression which value controls which flow branch is taken
   */
  public ISimpleExpression getControlValue();
}
