package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

/**
 * Numeric relations between values of a simulation state.
 */
public final class USimulationStateNumeric {

  private USimulationStateNumeric() {}

  /**
   * @return the integer d with first = second + d when the facts of the state tell it (for example
   *         pointer arithmetic), or <code>null</code>
   */
  public static Integer getDifference( SimulationState state, UnknownValue first, UnknownValue second ) {
    // Example: with the fact b = a + 4 stored on b, the search from a finds nothing. The search
    // from b gives 4, and the result is -4, meaning a = b - 4.
    Integer difference = findDifference( state, first, second );
    if( difference != null ) {
      return difference;
    }
    difference = findDifference( state, second, first );
    return difference != null ? Integer.valueOf( -difference.intValue() ) : null;
  }

  /**
   * Only facts whose left hand side is first are read. The recognised forms are first = second +
   * c, first = c + second and first = second - c.
   */
  private static Integer findDifference( SimulationState state, UnknownValue first, UnknownValue second ) {
    for( IFact fact : state.getFacts( first ) ) {
      if( !(fact instanceof BinaryExpressionFact) || !first.equals( ((BinaryExpressionFact)fact).getLeftHandSide() ) ) {
        continue;
      }
      BinaryExpression expression = ((BinaryExpressionFact)fact).getExpression();
      BinaryOperator operator = expression.getOperator();
      Value operand1 = expression.getFirstOperand();
      Value operand2 = expression.getSecondOperand();
      if( operator == BinaryOperator.PLUS ) {
        if( second.equals( operand1 ) && operand2 instanceof IntegerConstant ) {
          return Integer.valueOf( ((IntegerConstant)operand2).getValue().intValue() );
        }
        if( second.equals( operand2 ) && operand1 instanceof IntegerConstant ) {
          return Integer.valueOf( ((IntegerConstant)operand1).getValue().intValue() );
        }
      } else if( operator == BinaryOperator.MINUS && second.equals( operand1 ) && operand2 instanceof IntegerConstant ) {
        // For first = second - c the difference is -c.
        return Integer.valueOf( -((IntegerConstant)operand2).getValue().intValue() );
      }
    }
    return null;
  }
}
