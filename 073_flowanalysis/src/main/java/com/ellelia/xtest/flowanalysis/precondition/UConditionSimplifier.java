/*
 * Rewrites a Condition in place into a simpler equivalent form. The rewrites apply when one side
 * is the boolean constant TRUE or FALSE compared with EQUAL or NOT_EQUAL, or when a comparison
 * operation on the left is compared with the integer zero. tryToSimplify keeps asking
 * simplifyCondition for a replacement and copies each one into the same Condition object through
 * set, until no rule applies. The two helpers do the rewriting: "X == true" takes over X's own
 * comparison, and "X == false" takes X's inverted comparison. A pointer-typed X becomes a test
 * against the integer constant 0.
 */
package com.ellelia.xtest.flowanalysis.precondition;

import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;

public class UConditionSimplifier {

  /**
   * Recursion stops only when simplifyCondition returns null, so nested wrappers such as "((a < b)
   * == true) != false" are peeled one layer per call. The caller's object ends up holding the
   * final form.
   */
  public static void tryToSimplify(Condition condition) {
    Condition simplifiedCondition = simplifyCondition(condition);
    if (simplifiedCondition != null) {
      condition.set(simplifiedCondition);
      tryToSimplify(condition);
    }
  }

  /**
   * The rules are tried in order and the first match wins. If both sides are boolean constants,
   * the left one counts as the constant and the right one is simplified. "!= true" is treated like
   * "== false", and "!= false" like "== true". The method returns null when no rule matches or
   * when the chosen helper cannot rewrite the operand.
   */
  private static Condition simplifyCondition(Condition condition) {
    IArgument first = condition.getFirstArgument();
    IArgument second = condition.getSecondArgument();
    SourceLocation sourceLocation = condition.getSourceLocation();
    BinaryOperator binOperator = condition.getBinaryOperator();

    if (first.equals(IArgument.TRUE) && binOperator.equals(BinaryOperator.EQUAL)) {
      return simplifyEqualTrueCondition(second, sourceLocation);

    } else if (second.equals(IArgument.TRUE) && binOperator.equals(BinaryOperator.EQUAL)) {
      return simplifyEqualTrueCondition(first, sourceLocation);


    } else if (first.equals(IArgument.FALSE) && binOperator.equals(BinaryOperator.EQUAL)) {
      return simplifyEqualFalseCondition(second, sourceLocation);

    } else if (second.equals(IArgument.FALSE) && binOperator.equals(BinaryOperator.EQUAL)) {
      return simplifyEqualFalseCondition(first, sourceLocation);

    } else if (first.equals(IArgument.TRUE) && binOperator.equals(BinaryOperator.NOT_EQUAL)) {
      return simplifyEqualFalseCondition(second, sourceLocation);

    } else if (second.equals(IArgument.TRUE) && binOperator.equals(BinaryOperator.NOT_EQUAL)) {
      return simplifyEqualFalseCondition(first, sourceLocation);

    } else if (first.equals(IArgument.FALSE) && binOperator.equals(BinaryOperator.NOT_EQUAL)) {
      return simplifyEqualTrueCondition(second, sourceLocation);

    } else if (second.equals(IArgument.FALSE) && binOperator.equals(BinaryOperator.NOT_EQUAL)) {
      return simplifyEqualTrueCondition(first, sourceLocation);

    } else if (first instanceof BinaryOperationArgument 
        && UOperator.isComparasionOperator(((BinaryOperationArgument)first).getOperator())
        && IntegerConstantArgument.isZeroConstant(second)) {
      // Here a comparison is read as a number: "(a < b) == 0" means the comparison is false, so
      // its operator is inverted, while "!= 0" keeps it. Any other outer operator falls through to
      // null. Only the left side is checked for the comparison.
      if (binOperator.equals(BinaryOperator.EQUAL)) {
        return simplifyEqualFalseCondition(first, sourceLocation);
      } else if (binOperator.equals(BinaryOperator.NOT_EQUAL)) {
        return simplifyEqualTrueCondition(first, sourceLocation);
      }
    }

    return null;
  }

  /**
   * Any binary operation is unwrapped, not only comparisons. For example, "(x > 3) == true"
   * becomes the condition "x > 3" at the original source location. A pointer argument p becomes "p
   * != 0". Other arguments give null, so the condition stays unchanged.
   */
  private static Condition simplifyEqualTrueCondition(IArgument argument,
      SourceLocation sourceLocation) {
    if (argument instanceof BinaryOperationArgument) {
      BinaryOperationArgument binOpArg = (BinaryOperationArgument)argument;
      return new Condition(binOpArg.getFirst(), binOpArg.getSecond(), binOpArg.getOperator(),
          sourceLocation);

    } else if (UArgumentType.isPointerType(argument)) {
      IArgument first = argument;
      IArgument second = new IntegerConstantArgument(0);
      return new Condition(first, second, BinaryOperator.NOT_EQUAL, sourceLocation);

    }
    return null;
  }

  /**
   * Mirrors simplifyEqualTrueCondition, but uses the operation's inverted operator, so "(x > 3) ==
   * false" takes the inverse of ">". A pointer p becomes "p == 0".
   */
  private static Condition simplifyEqualFalseCondition(IArgument argument,
      SourceLocation sourceLocation) {
    if (argument instanceof BinaryOperationArgument) {
      BinaryOperationArgument binOpArg = (BinaryOperationArgument)argument;
      BinaryOperator operator = UBinaryOperator.getInvertedOperator(binOpArg.getOperator());

      if (operator == null) { // operator has no inverse
        return null;
      }

      return new Condition(binOpArg.getFirst(), binOpArg.getSecond(), operator, sourceLocation);

    } else if (UArgumentType.isPointerType(argument)) {
      IArgument first = argument;
      IArgument second = new IntegerConstantArgument(0);
      return new Condition(first, second, BinaryOperator.EQUAL, sourceLocation);

    }
    return null;
  }

}
