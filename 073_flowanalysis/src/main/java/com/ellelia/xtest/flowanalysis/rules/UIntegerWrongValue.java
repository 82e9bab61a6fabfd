package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;

import java.math.BigInteger;

/**
 * Exact results of integer operations, without the wrapping of any type, so they can be compared
 * with the range of the type the result is stored in.
 */
public final class UIntegerWrongValue {

  private UIntegerWrongValue() {
  }

  /**
   * @return the exact result of +, - or * (also in compound assignment form), or <code>null</code>
   *         when an operand is unknown or the operator is another one
   */
  public static BigInteger getValue( BigInteger first, BigInteger second, BinaryOperator operator ) {
    if( first == null || second == null || operator == null ) {
      return null;
    }
    // BigInteger never wraps. For example, 2147483647 + 1 gives 2147483648, so the caller can see
    // that it exceeds the int range.
    BinaryOperator plain = operator.stripAssignment();
    if( plain == BinaryOperator.PLUS ) {
      return first.add( second );
    }
    if( plain == BinaryOperator.MINUS ) {
      return first.subtract( second );
    }
    if( plain == BinaryOperator.TIMES ) {
      return first.multiply( second );
    }
    // Division and every other operator give null.
    return null;
  }

  /**
   * @return the exact result of unary minus, increment or decrement, or <code>null</code>
   */
  public static BigInteger getValue( BigInteger operand, UnaryOperator operator ) {
    if( operand == null || operator == null ) {
      return null;
    }
    if( operator == UnaryOperator.MINUS ) {
      return operand.negate();
    }
    // Prefix and postfix forms are not told apart; the result is always the new value.
    if( operator == UnaryOperator.INCREMENT ) {
      return operand.add( BigInteger.ONE );
    }
    if( operator == UnaryOperator.DECREMENT ) {
      return operand.subtract( BigInteger.ONE );
    }
    if( operator == UnaryOperator.PLUS ) {
      return operand;
    }
    return null;
  }
}
