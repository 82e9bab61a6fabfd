/*
 * Carries out the substitution of one unknown value inside a NotEqualAssertion. replace0 works out
 * which operand is being replaced, then update compares the new value with the remaining operand.
 * Equal values contradict the assertion. Otherwise the inequality is moved to the new value on the
 * simulation state, or a boolean constant forces its negation onto the other side, and the old
 * assertion is marked for removal.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.facts;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.BooleanConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

public class NotEqualAssertionValueReplacer extends FactValueReplacer<NotEqualAssertion> {

  private final NotEqualAssertion _assertion;

  public NotEqualAssertionValueReplacer( Modifications replacements, NotEqualAssertion fact,
    ISimulationContext context ) {
    super( replacements, context );

    _assertion = fact;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void replace0( UnknownValue oldValue, Value newValue ) {
    // If oldValue matches neither operand, nothing is recorded.
    if( oldValue.equals( _assertion.getFirstOperand() ) ) {
      update( newValue, _assertion.getSecondOperand() );
    }
    else if( oldValue.equals( _assertion.getSecondOperand() ) ) {
      update( newValue, _assertion.getFirstOperand() );
    }
  }

  /**
   * firstValue is the incoming value; secondOperand is the operand that stays.
   */
  private void update( Value firstValue, Value secondOperand ) {
    // For example, replacing x in "x != 3" with 3 makes both sides equal, so the assertion can no
    // longer hold.
    if( firstValue.equalValue( secondOperand ) ) {
      indicateFactIsErroneous( _assertion );
    }
    else if( secondOperand instanceof UnknownValue || firstValue instanceof UnknownValue ) {
      // A new unknown value gets a fresh not-equal assertion, which replaces this one.
      if( firstValue instanceof UnknownValue ) {
        getSimulationState().assertNotEquality( getContext(), (UnknownValue)firstValue,
          secondOperand, _replacements );
        setShouldBeRemoved();
      }
      else if( firstValue instanceof BooleanConstant ) {
        UnknownValue var = (UnknownValue)secondOperand;
        addReplacement( var, ((BooleanConstant)firstValue).negate() );
      }
      else {
        getSimulationState().assertNotEquality( getContext(), (UnknownValue)secondOperand,
          firstValue, _replacements );
        setShouldBeRemoved();
      }
    }
    else {
      // Two distinct known values already satisfy the assertion, so it is simply dropped.
      setShouldBeRemoved();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected NotEqualAssertion getFact() {
    return _assertion;
  }

}
