/*
 * Wraps a DecimalConstant as a precondition argument whose value is a BigDecimal, printed through
 * BigDecimal.toString and dispatched to the visitor's decimal case. Equality and hashing go
 * through the wrapped constant. Cloning shares the instance because the field is never reassigned.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.consts;

import com.ellelia.xtest.flowanalysis.cfg.expression.constant.DecimalConstant;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.IArgumentVisitor;

import java.math.BigDecimal;
import java.util.IdentityHashMap;

/**
 * Decimal constant representation.
 */
public class DecimalConstantArgument extends ConstArgument {

  private DecimalConstant _value;

  public DecimalConstantArgument( DecimalConstant value ) {
    super( value.getType() );
    _value = value;
  }

  public BigDecimal getValue() {
    return _value.getValue();
  }

  @Override
  public DecimalConstantArgument createCloneObject(IdentityHashMap cloneMap) {
    return this;
  }

  @Override
  public String getKind() {
    return "DecimalConstant";
  }

  @Override
  public String getPresentation() {
    // BigDecimal.toString keeps the scale, so 1.50 prints as 1.50, and it may switch to exponent
    // notation, as 1E+3 for unscaled value 1 with scale -3.
    return _value.getValue().toString();
  }

  @Override
  public void accept( IArgumentVisitor visitor ) {
    visitor.visitDecimalConstantArgument( this );
  }

  @Override
  public int hashCode() {
    return _value.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if(!(obj instanceof  DecimalConstantArgument)) return false;
    DecimalConstantArgument other = (DecimalConstantArgument)obj;
    return other._value.equals(_value);
  }
}
