/*
 * Wraps a decimal constant from the flow model as a precondition argument and exposes its
 * BigDecimal value.
 */
package com.ellelia.xtest.flowanalysis.precondition;

import com.ellelia.xtest.flowanalysis.cfg.expression.constant.DecimalConstant;
import com.ellelia.xtest.flowanalysis.common.cache.GlobalObjectPools;

import java.math.BigDecimal;

public class DecimalConstantArgument extends ConstBaseArgument {

  private DecimalConstant _value;

  public DecimalConstantArgument(DecimalConstant value) {
    _value = value;
  }

  public BigDecimal getValue() {
    return _value.getValue();
  }

  @Override
  public IArgument copy() {
    // The new wrapper shares the same DecimalConstant instance rather than copying it.
    return new DecimalConstantArgument(_value);
  }

  @Override
  public String getPresentation() {
    // Uses BigDecimal.toString, so new BigDecimal("1E+3") renders as 1E+3, not 1000; the text goes
    // through the global string pool.
    return GlobalObjectPools.INSTANCE.strings().get(_value.getValue().toString());
  }

  @Override
  public String getKind() {
    return "DecimalConstant";
  }

  @Override
  public int hashCode() {
    // Hash and equality both delegate to the wrapped constant, so wrappers of equal constants
    // match as map keys.
    return _value.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if(!(obj instanceof DecimalConstantArgument)) {
      return false;
    }

    DecimalConstantArgument other = (DecimalConstantArgument)obj;

    return other._value.equals(_value);
  }
}
