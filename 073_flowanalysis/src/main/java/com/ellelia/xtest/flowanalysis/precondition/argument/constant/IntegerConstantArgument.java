/*
 * Holds a plain int constant as an argument, with a kind of "IntegerConstant". Its text is the
 * decimal form of the int, routed through the global string pool, while callers get the value
 * widened to BigInteger. A static helper tests whether any argument is this type with value zero.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.constant;

import com.ellelia.xtest.flowanalysis.common.cache.GlobalObjectPools;
import com.ellelia.xtest.flowanalysis.precondition.argument.IArgument;

import java.math.BigInteger;
import java.util.Objects;

/**
 * Implements an Integer constant argument.
 *
 */
public class IntegerConstantArgument extends ConstBaseArgument {
    
    private int _value;

    /**
     * Create a Integer constant argument
     * @param value the Integer value
     */
    public IntegerConstantArgument(int value) {
        _value = value;
    }
    
    public BigInteger getValue(){
        // The int is widened to BigInteger so callers can do arithmetic without int overflow.
        return BigInteger.valueOf(_value);
    }

    @Override
    public IArgument copy() {
        return new IntegerConstantArgument(_value);
    }

    @Override
    public String getPresentation() {
        // For example, -5 yields the pooled string "-5".
        return (String) GlobalObjectPools.INSTANCE.strings().get(Integer.toString(_value));
    }

    @Override
    public String getKind() {
        return "IntegerConstant";
    }
    
    @Override
    public int hashCode(){
        // The boxed Integer's hash equals the int itself, so 7 hashes to 7.
        return Objects.hashCode(_value);
    }
    
    @Override
    public boolean equals(Object obj){
        if(!(obj instanceof IntegerConstantArgument)){
            return false;
        }
        
        IntegerConstantArgument other = (IntegerConstantArgument)obj;
        return other._value == _value;
    }

    /**
     * 判断给定的参数是否为整型常量零
     */
    public static boolean isZeroConstant( IArgument argument ) {
      // Only an IntegerConstantArgument holding 0 qualifies; a decimal zero or a null argument
      // returns false.
      return (argument instanceof IntegerConstantArgument) &&
             (((IntegerConstantArgument)argument)._value == 0);
    }
}
