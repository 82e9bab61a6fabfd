/*
 * Base for replacers of n-ary facts. A substitution of the left-hand side goes to the subclass;
 * any other substitution writes the new value into each matching operand slot and then calls
 * onFactChanged. Removal of a value drops the fact unless removeValue0 says otherwise, in which
 * case onFactChanged runs instead.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.facts;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

public abstract class NAryExpressionFactValueReplacer extends FactValueReplacer<NAryExpressionFact> {

  private final NAryExpressionFact _fact;

  protected NAryExpressionFactValueReplacer( Modifications replacements,
                                             NAryExpressionFact fact,
                                             ISimulationContext context )
  {
    super( replacements, context );
    _fact = fact;
  }

  @Override
  protected final void replace0( UnknownValue oldValue, Value newValue ) {
    NAryExpressionFact fact = getFact();
    if( oldValue.equals( fact.getLeftHandSide() ) ) {
      replaceLeftHandSide( newValue );
    }
    else {
      NAryExpression expression = fact.getExpression();
      Value[] aOperands = expression.getOperands();
      for( int i = 0; i < aOperands.length; i++ ) {
        if( oldValue.equals( aOperands[i] ) ) {
          // Each matching slot is rewritten in place in the array returned by getOperands, so f(a,
          // a) with a replaced becomes f(n, n).
          getFact().getExpression().getOperands()[i] = newValue;
        }
      }
      // Runs even when no operand matched the old value.
      onFactChanged();
    }
  }

  @Override
  protected final void removeValue( UnknownValue value ) {
    if( removeValue0( value ) ) {
      setShouldBeRemoved();
    }
    else {
      onFactChanged();
    }
  }

  /**
   * By default the removal of any value drops the whole fact; subclasses return false to keep it.
   */
  protected boolean removeValue0( UnknownValue value ) {
    return true;
  }

  protected abstract void onFactChanged();

  protected abstract void replaceLeftHandSide( Value newValue );

  @Override
  protected final NAryExpressionFact getFact() {
    return _fact;
  }
}
