package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;

/**
 * Finds divisions in the graph for the division by zero rules.
 */
public final class UDivisionByZero {

  private UDivisionByZero() {
  }

  /**
   * @return the divisor when the element computes a division or a remainder (also in the compound
   *         assignment forms), or <code>null</code>
   */
  public static ISimpleExpression matchSuspiciousDivision( IPathElement pathElement ) {
    if( pathElement == null ) {
      return null;
    }
    // Only definitions are considered, so a division that does not define anything is not matched.
    IControlFlowElement cfe = pathElement.getCfgElement();
    if( !(cfe instanceof IDefinition) ) {
      return null;
    }
    IExpression expression = ((IDefinition)cfe).getDefiningExpression();
    if( !(expression instanceof BinaryOperatorExpression) ) {
      return null;
    }
    BinaryOperatorExpression binary = (BinaryOperatorExpression)expression;
    if( !isDivision( binary.getBinaryOperator() ) ) {
      return null;
    }
    ISimpleExpression[] operands = binary.getValues();
    // The divisor is the right operand. For "x /= y" this returns y. Any operand count other than
    // two gives null.
    return operands != null && operands.length == 2 ? operands[1] : null;
  }

  /**
   * @return <code>true</code> for the division and remainder operators and their compound
   *         assignments
   */
  public static boolean isDivision( BinaryOperator operator ) {
    if( operator == null ) {
      return false;
    }
    // Compound forms are reduced to the plain operator, so "/=" counts as DIVIDE.
    BinaryOperator plain = operator.stripAssignment();
    return plain == BinaryOperator.DIVIDE || plain == BinaryOperator.REMAINDER
           || plain == BinaryOperator.REMAINDER_VB;
  }
}
