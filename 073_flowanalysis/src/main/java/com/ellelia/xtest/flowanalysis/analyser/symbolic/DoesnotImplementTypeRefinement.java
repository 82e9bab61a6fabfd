package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.InstanceofExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.UFormula;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;

/**
 * Type refinement stating that the refined type does not implement the given model type.
 * Conflicts with a type that is assignable to the model type, and marks instanceof facts
 * whose type operand is assignable from the model type as false.
 *
 */
public class DoesnotImplementTypeRefinement extends TypeRefinement {
  public DoesnotImplementTypeRefinement( RefineableGeneralType type, IModelGeneralType modelGeneralType) {
    super(type, modelGeneralType);
  }

  @Override
  protected void notifyIsAssignableTo( RefineableType.CheckResult isAssignable ) {
    // A type already known to be assignable to the model type contradicts the claim that it does
    // not implement it.
    if( isAssignable.isAssignableTo() ) {
      throw TypeConflictException.createCanntBeNotType1BecauseItIsType2( _modelGeneralType, _type );
    }
  }

  @Override
  protected boolean updateFact( InstanceofExpressionFact fact, Modifications updates, SimulationState simulationState ) {
      // If the instanceof operand is a supertype of (or equal to) the model type, the value cannot
      // be an instance of it, so the fact is forced to false.
      if( UModelGeneralType.isAssignableFrom( _modelGeneralType, fact.getTypeOperand() ) ) {
        UFormula.addLogicalLhsModification( updates, fact, false );
        return true;
      }
    return false;
  }

  @Override
  protected void performTypeRefinement( SimulationState simulationState ) {
    // Records the negative information on the refineable type itself, so later checks see it.
    _type.setDoesnotImplement( _modelGeneralType );
  }
}
