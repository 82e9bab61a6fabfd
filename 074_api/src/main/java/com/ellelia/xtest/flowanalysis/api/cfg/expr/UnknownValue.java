/*
 * Models a value about which nothing is known: it equals only the very same instance, and its
 * printed form and number come from the id IdCalculator hands out for it.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.internal.IdCalculator;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;

/**
 * An unknown value; it is equal only to itself.
 */
final public class UnknownValue extends Value {
    private static final long serialVersionUID = 1L;
    
    public boolean equalValue(Value value) {
        // Identity test, so two separate unknown values never compare equal.
        return this == value;
    }
    
    @Override
    public final int getId() {
        return IdCalculator.get().getId(this);
    }

    @Override
    public void processExpression( ICfgProcessor writer ) {}
    
    @Override
    public final String toString() {
        // Id 7 prints as U7.
        return Character.toString( 'U' ) + getId();
    }
    
    @Override
    public void accept( IExpressionVisitor visitor) {
      visitor.visit(this);
    }
    
    public static UDeepCloning.ElementCloner<UnknownValue> UNKNOWN_VALUE_CLONER = new UDeepCloning.ElementCloner<UnknownValue>();
}
