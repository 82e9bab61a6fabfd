/*
 * Gives string operations in which both integer-to-string and string-to-integer conversion throw
 * UnsupportedOperationException.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.strings;

import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;

/**
 * Basic implementation of string operations; conversions are not supported.
 */
public final class StringOperations implements IStringOperations {

  @Override
  public IntegerConstant convertToInteger( StringConstant stringConstant ) {
    throw new UnsupportedOperationException();
  }

  @Override
  public StringConstant convertToString( IntegerConstant intConstant ) {
    throw new UnsupportedOperationException();
  }

  /**
   * One shared, stateless instance serves every caller.
   */
  static public final StringOperations INSTANCE = new StringOperations();
}
