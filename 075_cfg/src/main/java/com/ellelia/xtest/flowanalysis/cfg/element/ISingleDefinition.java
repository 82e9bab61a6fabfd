package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;

/**
 * Control flow element that has only one defined variable
 */
public interface ISingleDefinition extends IDefinitionCfe
{

  /**
   * Shortcut to {@link #getDefinedVariables()}[0] when only one variable is
   * defined in this element.
   */
  public ILValue getDefinedVariable();
}
