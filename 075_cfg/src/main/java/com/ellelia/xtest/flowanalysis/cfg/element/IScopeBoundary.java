package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;

/**
 * Represents beginning or end of a variable visibility scope.
 */
public interface IScopeBoundary
  extends ISimpleFlowElement, IPathElement
{
  /**
   * Returns the scope associated with this boundary.
   */
  public VariableVisibilityScope getScope();
}
