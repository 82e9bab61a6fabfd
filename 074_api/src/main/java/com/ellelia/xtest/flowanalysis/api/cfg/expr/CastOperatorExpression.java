/*
 * Represents an explicit type cast applied to one value operand. The operand and the target type
 * are passed to the type-operator base, and visitors are dispatched to their cast-specific visit.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Expression that represents explicit type cast for value operand.
 */

public class CastOperatorExpression extends TypeOperatorExpression {

  private static final long serialVersionUID = 1L;

  public CastOperatorExpression( ICfgReadProcessor cfgReader )
  {
    super( cfgReader );
  }

  /**
   * The operand array always has exactly one element, which toString reads as index 0.
   */
  public CastOperatorExpression( ISimpleExpression valueOperand, IModelGeneralType type ) {
    super( Operator.CAST,
           new ISimpleExpression[]{valueOperand},
           type );
  }

  // Object

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    // Renders C-style, so a cast to int of x prints as "(int)x".
    return '(' + getTypeOperand().getName() + ')' + getValues()[0];
  }

  // Processing.

  /**
   * {@inheritDoc}
   */
  @Override
  public void processExpression( ICfgProcessor cfgWriter )
  {
    super.processExpression( cfgWriter );
  }

  // IExpression

  /**
   * {@inheritDoc}
   */
  @Override
  public void accept( IExpressionVisitor visitor ) {
    // The static type of this selects the visitor's CastOperatorExpression overload.
    visitor.visit( this );
  }
}
