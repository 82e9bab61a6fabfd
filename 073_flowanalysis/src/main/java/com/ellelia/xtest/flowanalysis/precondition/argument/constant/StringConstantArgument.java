/*
 * Wraps a StringConstant as an argument, with a kind of "StringConstant". Its presentation is the
 * string value in double quotes, passed through the global string pool, and equality and hashing
 * delegate to the wrapped StringConstant.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.constant;

import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.common.cache.GlobalObjectPools;
import com.ellelia.xtest.flowanalysis.precondition.argument.IArgument;

/**
 * Implements an string constant argument.
 *
 */
public class StringConstantArgument extends ConstBaseArgument {
    private StringConstant _value;

    public StringConstantArgument(StringConstant value) {
        _value = value;
    }

    @Override
    public IArgument copy() {
        return new StringConstantArgument(_value);
    }

    @Override
    public String getPresentation() {
        // Quotes are added around the raw value, so a value of abc yields "abc" with the quotes
        // included, and other characters are kept unchanged.
        return (String) GlobalObjectPools.INSTANCE.strings().get("\"" + _value.getStringValue() + "\"");
    }

    @Override
    public String getKind() {
        return "StringConstant";
    }
    
    @Override
    public int hashCode(){
        return _value.hashCode();
    }
    
    @Override
    public boolean equals(Object obj){
        if(!(obj instanceof StringConstantArgument)){
            return false;
        }
        
        StringConstantArgument other = (StringConstantArgument)obj;
        // Equality delegates to StringConstant.equals, so it matches the wrapped constant's own
        // notion of sameness.
        return other._value.equals(_value);
    }
}
