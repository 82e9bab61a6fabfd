package com.ellelia.xtest.flowanalysis.api.cfg.expr;


import com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;

/**
 * UnaryOperatorExpression is an expression containing a single operator and a value operand,
 * e.g. -2.
 */
public class UnaryOperatorExpression
  extends ValueOperatorExpression
{
  private static final long serialVersionUID = 1L;
  
  public UnaryOperatorExpression( ICfgReadProcessor reader )
  {
    // The operator and its single operand are restored by the superclass.
    super( reader );
  }
  
  /**
   * @param operator single operator
   * @param valueOperand value operand
   */
  public UnaryOperatorExpression( UnaryOperator operator, ISimpleExpression valueOperand )
  {
    // Always wraps the operand in a one-element array; toString and getValues()[0] rely on exactly
    // one value.
    super( operator, new ISimpleExpression[]{ valueOperand } );
  }

  @Override
  public String toString()
  {
    // Prints operator and operand with no space, e.g. "-" and "2" give "-2".
    return getOperator().toString() + getValues()[0];
  }

  /**
   * @return unary operator of this expression
   */
  public UnaryOperator getUnaryOperator()
  {
    // The cast holds for expressions built from the typed constructor; one restored from a reader
    // depends on the stored operator.
    return (UnaryOperator)getOperator();
  }


  @Override
  public void processExpression( ICfgProcessor writer )
  {
    // Adds nothing to serialization; the operator and its single operand are written by the
    // superclass.
    super.processExpression( writer );
  }
  
  @Override
  public void accept( IExpressionVisitor visitor )
  {
    // Passing this typed as UnaryOperatorExpression selects the matching visit overload at compile
    // time, so each subclass needs its own accept.
    visitor.visit( this );
  }
}
