/*
 * A modification that, applied within a simulation context, removes from the state every fact that
 * reports the given reference value as initialized. Nothing is removed when the value is not
 * unknown.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

import java.util.ArrayList;

public class ReferenceInitialization implements IModification {

  private final Value _referenceValue;

  public ReferenceInitialization( Value referenceValue ) {
    _referenceValue = referenceValue;
  }

  @Override
  public void apply( ISimulationContext context, Modifications modifications ) {
    // Facts are looked up only by unknown values, so any other value has nothing to remove.
    if( !(_referenceValue instanceof UnknownValue) ) {
      return;
    }

    SimulationState simulationState = context.getSimulationState();

    // Remove the facts that report the reference as initialized.
    for( IFact fact : new ArrayList<>( simulationState.getFacts( (UnknownValue)_referenceValue ) ) ) {
      if( fact.referenceInitialized( modifications, _referenceValue ) ) {
        SimulationState.removeFact( fact, modifications, context );
      }
    }

  }

}
