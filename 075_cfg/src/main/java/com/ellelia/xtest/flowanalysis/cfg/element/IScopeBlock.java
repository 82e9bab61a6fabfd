package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;

/**
 * Represents a strict scope of one continuous sequence of CFEs.
 */
public interface IScopeBlock extends ITryBlock
{
  /**
   * Returns the visibility scope associated with this block.
   */
  public VariableVisibilityScope getScope();
}
