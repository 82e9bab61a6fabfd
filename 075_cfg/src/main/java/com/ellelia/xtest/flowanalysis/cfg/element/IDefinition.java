package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.id.IIdentifiable;

/**
 * Marks a control flow element that introduces a new value by the product of
 *
 *              x = y + z
 *
 * defines variable 'x'
 */
public interface IDefinition extends IIdentifiable
{
  /**
   * Empty array of definitions.
   */
  public static final IDefinition[] EMPTY = new IDefinition[ 0 ];

  /**
   * Returns all variables defined by 'x' in 'x = y + z'
   */
  public ILValue[] getDefinedVariables();

  /**
   * Returns an expression representing the value being defined in 'x' of
   *
   *              x = y + z
   */
  public IExpression getDefiningExpression();

  /**
   * Returns an array of expressions used in the defining expression in 'x' for
   * 'x = y && z' it is 'y' and 'z'.
   */
  public ISimpleExpression[] getDefiningValues();

  /**
   * Returns the control flow element that defines variables
   */
  public IControlFlowElement getCfgElement();
}
