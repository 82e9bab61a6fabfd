/*
 * Wraps a string constant as a precondition argument and compares arguments by the wrapped
 * constant.
 */
package com.ellelia.xtest.flowanalysis.precondition;

import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.common.cache.GlobalObjectPools;

public class StringConstantArgument extends ConstBaseArgument{

  private StringConstant _value;

  public StringConstantArgument(StringConstant value){
    _value = value;
  }

  @Override
  public IArgument copy(){
    // The copy shares the same StringConstant instance.
    return new StringConstantArgument(_value);
  }

  @Override
  public String getPresentation(){
    // Example: a value abc is presented as "abc", with the quotes included in the pooled string.
    return GlobalObjectPools.INSTANCE.strings().get("\"" + _value.getStringValue() + "\""); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public String getKind(){
    return "StringConstant"; //$NON-NLS-1$
  }

  @Override
  public int hashCode(){
    // Hash and equality both delegate to the wrapped constant.
    return _value.hashCode();
  }

  @Override
  public boolean equals(Object obj){
    if(!(obj instanceof StringConstantArgument)){
      return false;
    }

    StringConstantArgument other = (StringConstantArgument)obj;

    return other._value.equals(_value);
  }
}
