/*
 * Abstract operator expression that adds nothing of its own: both constructors and
 * processExpression pass straight through to OperatorExpression.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;

public abstract class ValueOperatorExpression extends OperatorExpression {
	private static final long serialVersionUID = 1L;

  /**
   * Package-private, so only classes in this package can rebuild one from a reader.
   */
  ValueOperatorExpression(final ICfgReadProcessor reader) {
    super(reader);
  }

  protected ValueOperatorExpression(final Operator operator, final ISimpleExpression[] aValueOperands){
    super(operator, aValueOperands);
  }
  
  @Override
  public void processExpression( ICfgProcessor writer ) {
    super.processExpression( writer );
  }
}
