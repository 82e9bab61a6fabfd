package com.ellelia.xtest.flowanalysis.analyser.symbolic.forward;

import com.ellelia.xtest.flowanalysis.cfg.expression.constant.NumericConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;

import java.math.BigInteger;

public final class UInequality {

  private UInequality() {}

  /**
   * Equal operands satisfy only non-strict operators; otherwise the result holds when the
   * operator's direction matches the sign of the comparison, e.g. 2 < 3 gives true for "<" and
   * "<=" and false for ">" and ">=".
   */
  public static boolean calculate(Number operand1, Number operand2, InequalityOperator operator) {
    int comparingResult = compare(operand1, operand2);
    if (comparingResult == 0) {
      return !operator.isStrict();
    } else {
      return (operator.isLessType() == (comparingResult < 0));
    }
  }

  /**
   * Calculates operation based on two operand constants and operator.
   * 
   * @return calculation result.
   */
  public static boolean calculateBooleanResult(
    NumericConstant operand1, NumericConstant operand2, InequalityOperator operator) {
    return calculate(operand1.getNumber(), operand2.getNumber(), operator);
  }

  /**
   * @return -1, 0 or 1, depending on whether number1 is less than, equal to or greater than
   *        number2.
   */
  public static int compare(Number number1, Number number2) {
    // Two BigIntegers are compared exactly; any other mix goes through double, so values beyond
    // 2^53 can compare as equal.
    if (number1 instanceof BigInteger && number2 instanceof BigInteger) {
      return ((BigInteger)number1).compareTo((BigInteger)number2);
    }
    
    // Double.compare treats NaN as greater than every other value and as equal to itself, and
    // orders -0.0 below 0.0.
    return Double.compare(number1.doubleValue(), number2.doubleValue());
  }
}
