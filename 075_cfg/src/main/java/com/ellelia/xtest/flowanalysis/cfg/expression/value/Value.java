package com.ellelia.xtest.flowanalysis.cfg.expression.value;

import com.ellelia.xtest.flowanalysis.cfg.expression.simple.SimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor;

/**
 * General class for simple programming language values.
 */
public abstract class Value extends SimpleExpression
  {

  /**
   * Values have no parent lvalues, so the visitor is never called.
   */
  @Override
  public void visitParentLValues( ILValueVisitor visitor )
    {
    // nothing here
    }

  /**
   * Compares this value with another value.
   *
   * @param value
   *           another value to compare with
   * @return true if the compared values are equal
   */
  public abstract boolean equalValue( Value value );

  /**
   * By default the value itself is the key, so keys match only for the same instance; subclasses
   * may return a shared key.
   */
  public Object getValueEqualityKey()
    {
    return this;
    }

  private static final long serialVersionUID = 1L;
  }
