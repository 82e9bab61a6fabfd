/*
 * Three overloads compare expressions, simple expressions, and arrays of simple expressions, each
 * returning a boolean verdict.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.internal;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.IExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;

public interface IExpressionComparator {

  public boolean compare( IExpression expr1, IExpression expr2 );

  public boolean compare( ISimpleExpression expr1, ISimpleExpression expr2 );

  public boolean compare( ISimpleExpression[] expr1, ISimpleExpression[] expr2 );
}
