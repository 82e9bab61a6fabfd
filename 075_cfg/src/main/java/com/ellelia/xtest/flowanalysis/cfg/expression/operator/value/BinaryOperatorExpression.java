/*
 * Expression node pairing a BinaryOperator with its left and right operand expressions, which are
 * stored by ValueOperatorExpression. It prints in infix form and dispatches to visitors by its own
 * type.
 */
package com.ellelia.xtest.flowanalysis.cfg.expression.operator.value;

import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;

public class BinaryOperatorExpression extends ValueOperatorExpression{
  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   * Reader for Serializable
   * @param reader AProcessor reader.
   */
  public BinaryOperatorExpression( ICfgReadProcessor reader ){
    super( reader );
  }
  
  /**
   * @param aValueOperands operand values
   */
  public BinaryOperatorExpression( BinaryOperator operator, ISimpleExpression[] aValueOperands ){
    super( operator, aValueOperands );
  }

  /**
   * @param aValueOperand1 left value operand
   * @param aValueOperand2 right value operand
   */
  public BinaryOperatorExpression( BinaryOperator operator, 
      ISimpleExpression aValueOperand1, ISimpleExpression aValueOperand2 ){
    // Packs the operands into a two-element array in left, right order. toString relies on that
    // order when it reads indices 0 and 1.
    this( operator, new ISimpleExpression[]{aValueOperand1, aValueOperand2} );
  }

  public String toString(){
    return getValues()[0].toString() + ' ' + getOperator().toString() + ' ' + getValues()[1];
  }

  public BinaryOperator getBinaryOperator(){
    // The cast holds when the stored operator is a BinaryOperator, as the operator-taking
    // constructors require. The reader constructor depends on what the reader restores.
    return (BinaryOperator)getOperator();
  }

  public void processExpression( ICfgProcessor p ){
    super.processExpression( p );
  }
  
  public void accept( IExpressionVisitor visitor ){
    // Double dispatch that selects the visitor overload for this class.
    visitor.visit( this );
  }
}
