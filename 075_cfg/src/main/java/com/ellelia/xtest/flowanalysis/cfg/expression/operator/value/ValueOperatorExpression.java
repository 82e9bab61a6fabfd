/*
 * Abstract base for operator expressions whose operands are simple value expressions; both
 * constructors and processExpression hand their arguments straight to OperatorExpression, adding
 * no state of their own.
 */
package com.ellelia.xtest.flowanalysis.cfg.expression.operator.value;

import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.OperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;

public abstract class ValueOperatorExpression
  extends OperatorExpression
{
  private static final long serialVersionUID = 1L;

  /**
   * Package-private, so only subclasses in this package, such as UnaryOperatorExpression, can
   * rebuild an instance from a reader.
   */
  ValueOperatorExpression( ICfgReadProcessor reader )
  {
    super( reader );
  }

  /**
   * @param operator operator used to combine values in this expression
   * @param aValueOperands all value operands of operator
   */
  protected ValueOperatorExpression( Operator operator, ISimpleExpression[] aValueOperands )
  {
    super( operator, aValueOperands );
  }
  
  /**
   * Only delegates, so this class writes no extra fields.
   */
  @Override
  public void processExpression( ICfgProcessor writer )
  {
    super.processExpression( writer );
  }

}
