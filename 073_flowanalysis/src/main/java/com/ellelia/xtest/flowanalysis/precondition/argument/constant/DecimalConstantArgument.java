/*
 * Wraps a DecimalConstant from the control flow graph as an argument, with a kind of
 * "DecimalConstant". Its text comes from the decimal's string form, fetched through the global
 * string pool, and equality and hashing follow the wrapped constant.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.constant;

import com.ellelia.xtest.flowanalysis.cfg.expression.constant.DecimalConstant;
import com.ellelia.xtest.flowanalysis.common.cache.GlobalObjectPools;
import com.ellelia.xtest.flowanalysis.precondition.argument.IArgument;

import java.math.BigDecimal;

/**
 * Implements an decimal constant argument.
 *
 */
public class DecimalConstantArgument extends ConstBaseArgument {
    
    private DecimalConstant _value;

    /**
     * Create a decimal constant argument
     * @param value the decimal value
     */
    public DecimalConstantArgument(DecimalConstant value) {
        _value = value;
    }
    
    public BigDecimal getValue(){
        return _value.getValue();
    }

    @Override
    public IArgument copy() {
        // The copy shares the same DecimalConstant object rather than duplicating it.
        return new DecimalConstantArgument(_value);
    }

    @Override
    public String getPresentation() {
        // The BigDecimal's toString is passed through the global string pool, so equal texts can
        // share one String instance; the cast assumes the pool hands back a String.
        return (String) GlobalObjectPools.INSTANCE.strings().get(_value.getValue().toString());
    }

    @Override
    public String getKind() {
        return "DecimalConstant";
    }
    
    @Override
    public int hashCode(){
        return _value.hashCode();
    }
    
    @Override
    public boolean equals(Object obj){
        if(!(obj instanceof DecimalConstantArgument)){
            return false;
        }
        
        DecimalConstantArgument other = (DecimalConstantArgument)obj;
        // Equality is decided by DecimalConstant.equals, which matches hashCode delegating to the
        // same object.
        return other._value.equals(_value);
    }
}
