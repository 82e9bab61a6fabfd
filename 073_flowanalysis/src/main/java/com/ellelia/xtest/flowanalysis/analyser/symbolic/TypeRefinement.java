package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.InstanceofExpressionFact;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.Iterator;

/**
 * Specific type refine implementation. Subtypes should update just {@link RefineableType simple type}.
 */
public abstract class TypeRefinement implements IModification {

  protected final RefineableGeneralType _type;
  protected final IModelGeneralType _modelGeneralType;

  /**
   * @param type Refined type.
   * @param modelGeneralType Model type to infer from.
   */
  protected TypeRefinement( RefineableGeneralType type, IModelGeneralType modelGeneralType ) {
    _type = type;
    _modelGeneralType = modelGeneralType;
  }

  /**
   * Final so every refinement runs the same order: check assignability, update facts, then refine.
   */
  public final void apply( ISimulationContext context, Modifications modifications ) {

    // assuming model type for reference region was set correctly by constructor or phi apply

    // assign simple type in current state if type is more specific
    RefineableType.CheckResult checkResult = _type.isAssignableTo( _modelGeneralType );
    // A non-null result means the refinement would make the type less specific, so nothing in the
    // state changes.
    if( checkResult != null ) {
      notifyIsAssignableTo( checkResult );
    } else {
      SimulationState simulationState = context.getSimulationState();
      Iterator<IFact> facts = simulationState.getTypeFacts( _type ).iterator();
      while( facts.hasNext() ) {
        // Type facts are assumed to be instanceof facts; any other kind fails the cast.
        InstanceofExpressionFact fact = (InstanceofExpressionFact)facts.next();

        // update fact with new simple type
        if( updateFact( fact, modifications, simulationState ) ) {
          // Removed from the iterator first, then from the state and its modifications record.
          facts.remove();
          SimulationState.removeFact( fact, modifications, context );
        }
      }
      // Runs after facts are updated so they see the type from before refinement.
      performTypeRefinement( simulationState );
    }
  }

  /**
   * If returns <code>true</code> fact will be removed.
   * 
   * @return <code>true</code> if fact in simulation state should be updated.
   */
  protected abstract boolean updateFact( InstanceofExpressionFact fact,
                                         Modifications modifications,
                                         SimulationState simulationState );

  /**
   * Implement proper behavior when type not become less specific result.
   * 
   * @param checkResult Model type that type will be less specific.
   */
  protected abstract void notifyIsAssignableTo( RefineableType.CheckResult checkResult );

  /**
   * Implement type assignment only.
   */
  protected abstract void performTypeRefinement( SimulationState simulationState );
}
