package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.flowanalysis.api.cfg.internal.ILValueVisitor;

/**
 * The base class for all values.
 */
public abstract class Value extends SimpleExpression {
  private static final long serialVersionUID = 1L;
  	
    /**
     * Values have no parent lvalues, so nothing is passed to the visitor.
     */
    @Override
	public void visitParentLValues(ILValueVisitor visitor) {}

    /**
     * Compare two values. 
     * 
     * @param value - other value
     * @return true if this and value are the same
     */
    public abstract boolean equalValue( Value value );

    /**
     * By default a value is its own equality key, so keys compare as the objects themselves;
     * subclasses may return a shared key instead.
     */
    public Object getValueEqualityKey(){
      return this;
    }
}
