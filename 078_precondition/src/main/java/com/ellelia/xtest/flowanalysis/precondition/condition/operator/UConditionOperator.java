/*
 * Static predicates for classifying a condition operator by its wrapped binary operator. Each one
 * is false for a non-binary operator such as INSTANCEOF or THROW. Because they compare the wrapped
 * BinaryOperator with equals, they do not depend on the operator coming from the factory cache.
 */
package com.ellelia.xtest.flowanalysis.precondition.condition.operator;

import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;

public class UConditionOperator {

  public static boolean isConditionBinaryOperatorEqual(ConditionOperator operator){
    return operator instanceof ConditionBinaryOperator && ((ConditionBinaryOperator)operator).getBinaryOperator().equals(BinaryOperator.EQUAL);
  }

  public static boolean isConditionBinaryOperatorNotEqual(ConditionOperator operator){
    return operator instanceof ConditionBinaryOperator && ((ConditionBinaryOperator)operator).getBinaryOperator().equals(BinaryOperator.NOT_EQUAL);
  }

  public static boolean isConditionBinaryOperatorMinus(ConditionOperator operator) {
    return operator instanceof ConditionBinaryOperator && ((ConditionBinaryOperator)operator).getBinaryOperator().equals(BinaryOperator.MINUS);
  }

  public static boolean isConditionBinaryOperatorPlus(ConditionOperator operator) {
    return operator instanceof ConditionBinaryOperator && ((ConditionBinaryOperator)operator).getBinaryOperator().equals(BinaryOperator.PLUS);
  }

  /**
   * Delegates to the expression-level comparison test, so it agrees with the operators that
   * ConditionBinaryOperator.invert can invert.
   */
  public static boolean isComparisonOperator(ConditionOperator operator){
    return operator instanceof ConditionBinaryOperator && UOperator.isComparasionOperator(((ConditionBinaryOperator)operator).getBinaryOperator());
  }
}
