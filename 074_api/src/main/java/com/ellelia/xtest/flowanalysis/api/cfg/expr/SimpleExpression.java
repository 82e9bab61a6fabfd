package com.ellelia.xtest.flowanalysis.api.cfg.expr;


import com.ellelia.xtest.flowanalysis.api.cfg.internal.ILValueVisitor;

/**
 * Base of the simple expressions (values and lvalues): an expression that is its own single value.
 */
public abstract class SimpleExpression implements ISimpleExpression {

  private static final long serialVersionUID = 1L;

  /**
   * A simple expression consists of itself only.
   */
  @Override
  public ISimpleExpression[] getValues() {
    // A new one-element array is made on each call, so callers may change it without affecting
    // this expression.
    return new ISimpleExpression[] { this };
  }

  /**
   * Visits the lvalues this expression is made of; only the parents unless a subclass is an lvalue
   * itself.
   */
  @Override
  public void visitAllLValues( ILValueVisitor visitor ) {
    // Subclasses must implement visitParentLValues; this default adds no lvalue of its own.
    visitParentLValues( visitor );
  }

  /**
   * Unless a subclass knows better, the value of the expression may be null.
   */
  @Override
  public boolean mayRepresentNull() {
    return true;
  }
}
