package com.ellelia.xtest.flowanalysis.rules.matchers;

import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;

/**
 * Visitor base that drops every constant; final stops subclasses from handling constants.
 */
public abstract class ConstantIgnoringExpressionValueVisitor implements IExpressionValueVisitor
{

  @Override
  public final void visit( Constant constant )
  {
    // Ignore
  }
}
