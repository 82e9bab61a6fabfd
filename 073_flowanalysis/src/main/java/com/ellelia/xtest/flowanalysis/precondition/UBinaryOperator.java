/*
 * Computes the logical negation of a comparison operator. Inequalities are handled by
 * InequalityOperator, equal and not-equal swap with each other, and any other operator yields
 * null.
 */
package com.ellelia.xtest.flowanalysis.precondition;

import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;

public class UBinaryOperator {
  
  public static BinaryOperator getInvertedOperator(BinaryOperator operator) {
    if(operator instanceof InequalityOperator) {
      return invert((InequalityOperator)operator);
    }
    
    if(BinaryOperator.EQUAL.equals(operator)) {
      return BinaryOperator.NOT_EQUAL;
    } else if(BinaryOperator.NOT_EQUAL.equals(operator)) {
      return BinaryOperator.EQUAL;
    }
    
    return null;
  }
  
  private static InequalityOperator invert(InequalityOperator inequalityOperator) {
    // Strictness is toggled before invert() is applied, because negating a strict comparison
    // yields a non-strict one and negating a non-strict one yields a strict one.
    if (inequalityOperator.isStrict()) {
      inequalityOperator = inequalityOperator.getNotStrict();
    } else {
      inequalityOperator = inequalityOperator.getStrict();
    }
    return inequalityOperator.invert();
  }
}
