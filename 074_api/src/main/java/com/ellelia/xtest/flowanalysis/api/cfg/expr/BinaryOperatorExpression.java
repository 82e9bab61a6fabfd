package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;

/**
 * Language independent expression for representation of binary operator (two values) as they could be represented in
 * syntax.
 */

public class BinaryOperatorExpression extends ValueOperatorExpression {

  private static final long serialVersionUID = 1L;

  public BinaryOperatorExpression( ICfgReadProcessor cfgReader )
  {
    super( cfgReader );
  }

  /**
   * Constructor with array of operands.
   * 
   * @param operator binary operator.
   * @param aValueOperands array of binary values - operands for operator. Should have only two elements.
   */
  public BinaryOperatorExpression( BinaryOperator operator, ISimpleExpression[] aValueOperands )
  {
    super( operator, aValueOperands );
  }

  /**
   * Constructor with only two operands.
   * 
   * @param operator binary operator.
   */
  public BinaryOperatorExpression( BinaryOperator operator, ISimpleExpression leftOperand,
                                   ISimpleExpression rightOperand )
  {
    // Operands are kept in source order: index 0 is the left operand and index 1 the right one.
    super( operator, new ISimpleExpression[]{leftOperand, rightOperand} );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    // Reads exactly two operands, so an array built with fewer than two elements fails here.
    return getValues()[0].toString() + ' ' + getOperator().toString() + ' ' + getValues()[1];
  }

  /**
   * Returns operator of this expression as binary operator.
   */
  public BinaryOperator getBinaryOperator() {
    // The cast holds only while the constructor gets a BinaryOperator; the reader constructor does
    // not enforce this.
    return (BinaryOperator)getOperator();
  }

  // Processing.

  /**
   * {@inheritDoc}
   */
  @Override
  public void processExpression( ICfgProcessor cfgWriter ) {
    super.processExpression( cfgWriter );
  }

  // IExpression

  /**
   * {@inheritDoc}
   */
  @Override
  public void accept( IExpressionVisitor visitor ) {
    visitor.visit( this );
  }
}
