/*
 * Refines a fact whose left side holds the result of a string comparison, with the two strings and
 * their two lengths as expression operands. When the fact changes, it looks for an assertion that
 * the result is not zero. If one length is constant zero, it asserts that the other length is
 * greater than zero, or it rejects the fact when both lengths are zero. It then fixes the result
 * at zero when the two string operands are equal, or at one when they are different string
 * constants. When the result itself gets a value, a zero makes the first two operands equal and a
 * nonzero makes them unequal.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.strings;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.ErroneousFactException;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NAryExpression;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NAryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NAryExpressionFactValueReplacer;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NotEqualAssertion;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.BooleanConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

import java.math.BigInteger;

public class StringComparisonFactValueReplacer extends NAryExpressionFactValueReplacer {
  /**
   * Positions in the expression's operand array that onFactChanged reads: the two compared strings
   * first, then their two lengths.
   */
  public static final int STRING1 = 0;
  public static final int STRING2 = 1;
  public static final int LENGTH1 = 2;
  public static final int LENGTH2 = 3;

  public StringComparisonFactValueReplacer( Modifications replacements, NAryExpressionFact fact,
      ISimulationContext context ) {
    super( replacements, fact, context );
  }

  @Override
  protected void onFactChanged() {
    NAryExpressionFact fact = getFact();
    UnknownValue lhs = (UnknownValue)fact.getLeftHandSide();
    Value[] operands = fact.getExpression().getOperands();
    SimulationState simulationState = getSimulationState();
    // Only a NotEqualAssertion whose first operand is this result and whose second operand is an
    // integer zero is acted on; the loop stops once such an assertion meets a constant zero
    // length.
    for( IFact assertionCandidate : simulationState.getFacts( lhs ) ) {
      if( !(assertionCandidate instanceof NotEqualAssertion) ) {
        continue;
      }
      NotEqualAssertion assertion = (NotEqualAssertion)assertionCandidate;
      if( !assertion.getFirstOperand().equals( lhs ) ) {
        continue;
      }
      Value secondOperand = assertion.getSecondOperand();
      if( !isZero( secondOperand ) ) {
        continue;
      }
      // Example: length1 is 0 and length2 is unknown, so length2 > 0 is asserted; with length1 and
      // length2 both 0, strcmp != 0 is impossible and the fact is rejected.
      Value length1 = operands[LENGTH1];
      Value length2 = operands[LENGTH2];
      if( isZero( length1 ) ) {
        // A constant length equal to zero contradicts the assertion, so the fact is rejected as
        // erroneous.
        if( isZero( length2 ) ) {
          throw new ErroneousFactException(
              "Assertion failure: strcmp(s1,s2)!=0 & s1.length==0 => s2.length != 0" );
        }
        // A nonzero constant length2 already satisfies length2 != 0, so nothing needs to be
        // asserted.
        if( length2 instanceof Constant ) {
          break;
        }
        // The cast on the next line assumes length2 is unknown, because a nonzero constant length2
        // leaves the loop before reaching this point.
        simulationState.assertInequality( getContext(), length2, length1, InequalityOperator.GREATER_THAN );
        // Passes the pending replacements so that facts about length2 can react to the new lower
        // bound.
        simulationState.notifyInequalitiesGraphUpdated( _replacements, (UnknownValue)length2, getContext() );
        break;
      }
      // Mirror of the case above with the roles of the two lengths swapped.
      if( isZero( length2 ) ) {
        if( isZero( length1 ) ) {
          throw new ErroneousFactException(
              "Assertion failure: strcmp(s1,s2)!=0 & s2.length==0 => s1.length != 0" );
        }
        if( length1 instanceof Constant ) {
          break;
        }
        simulationState.assertInequality( getContext(), length1, length2, InequalityOperator.GREATER_THAN );
        simulationState.notifyInequalitiesGraphUpdated( _replacements, (UnknownValue)length1, getContext() );
        break;
      }
    }
    // Equal operands mean the same string is compared with itself, so the result is known to be
    // zero even when the strings are unknown.
    if( operands[STRING1].equals( operands[STRING2] ) ) {
      addReplacement( lhs, getLhsValue( true ) );
    }
    else {
      // Two unequal string constants give one: only the fact that the result is nonzero is kept,
      // not its sign.
      if( operands[STRING1] instanceof StringConstant && operands[STRING2] instanceof StringConstant ) {
        addReplacement( lhs, getLhsValue( false ) );
      }
    }
  }

  /**
   * Does nothing unless the first operand is unknown. An unknown new value just replaces the left
   * side and the fact stays. A constant value is applied to the operands, and the fact is then
   * dropped unless the result was zero.
   */
  @Override
  protected final void replaceLeftHandSide( Value newValue ) {
    NAryExpressionFact fact = getFact();
    NAryExpression expression = fact.getExpression();
    if( !(expression.getOperands()[0] instanceof UnknownValue) ) {
      return;
    }
    UnknownValue operand1 = (UnknownValue)expression.getOperands()[0];
    Value operand2 = expression.getOperands()[1];
    if( newValue instanceof UnknownValue ) {
      fact.setLeftHandSide( newValue );
      return;
    }
    // Expects the new constant to be an IntegerConstant. A zero result means the first operand
    // takes the value of the second.
    if( areEqual( (Constant)newValue ) ) {
      addReplacement( operand1, operand2 );
    }
    else {
      // A nonzero result with a boolean second operand pins the first operand to its negation.
      // Otherwise only an inequality is recorded.
      if( operand2 instanceof BooleanConstant ) {
        addReplacement( operand1, ((BooleanConstant)operand2).negate() );
      }
      else {
        getSimulationState().assertNotEquality( getContext(), operand1, operand2, _replacements );
      }
      setShouldBeRemoved();
    }
  }

  /**
   * A zero comparison result means equal strings, matching getLhsValue(true).
   */
  private static boolean areEqual( Constant lhsConstant ) {
    return UConstant.isZero( (IntegerConstant)lhsConstant );
  }

  /**
   * Computes the value of the left side of this fact.
   * 
   * @param sameDecls set to <code>true</code> when both compared strings are equal => the result
   *          is zero
   */
  protected Constant getLhsValue( boolean sameDecls ) {
    // Example: getLhsValue(true) gives 0 and getLhsValue(false) gives 1, both built for the
    // context's language dialect.
    return UConstant.get( sameDecls ? BigInteger.ZERO : BigInteger.ONE, getContext().getLanguageDialect() );
  }

  /**
   * Unknown values and non-integer constants are never treated as zero.
   */
  private static boolean isZero( Value value ) {
    return value instanceof IntegerConstant && ((IntegerConstant)value).getValue().intValue() == 0;
  }
}
