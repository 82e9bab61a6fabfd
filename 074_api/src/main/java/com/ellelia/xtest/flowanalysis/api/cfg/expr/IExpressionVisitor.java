/*
 * Visitor with one overload per expression kind; the argument's static type selects which visit
 * runs.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCall;

public interface IExpressionVisitor {

  void visit( OperatorExpression expression );

  void visit( ISimpleExpression expression );

  void visit( IMethodCall methodCall );
  
  void visit( IValueProvider valueProvider );
}
