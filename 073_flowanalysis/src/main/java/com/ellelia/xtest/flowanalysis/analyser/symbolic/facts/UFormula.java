package com.ellelia.xtest.flowanalysis.analyser.symbolic.facts;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ValueChange;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;

/**
 * Utility methods for {@link Formula}.
 *
 */
public final class UFormula {
  
  private UFormula() {}

  /**
   * Finds already existing formulas, where right hand side value equals to the one
   * from the given formula.
   *
   * @param simulationState Simulation state.
   * @param formula Formula to find.
   * @return Found formula or {@code null} otherwise.
   */
  public static AbstractDependency findEqualFacts( AbstractSimulationState simulationState,
    AbstractDependency formula ) {
    // A one-element array lets the anonymous visitor write its result, because a local variable
    // captured by it must be effectively final.
    final UnknownValue[] unknownValue = new UnknownValue[ 1 ];
    formula.visitRightHandSideValues( new IUnknownValueVisitor() {
      
      /**
       * {@inheritDoc}
       */
      @Override
      public void visitUnknownValue( UnknownValue value ) {
        // Each visit overwrites the slot, so only the last visited right-hand value is used to
        // search for facts.
        unknownValue[ 0 ] = value;
      }
    } );
    // With no unknown right-hand value there is nothing to look up.
    if( unknownValue[ 0 ] == null ) {
      return null;
    }
    for( IFact fact : simulationState.getFacts( unknownValue[ 0 ] ) ) {
      if( fact instanceof Formula ) {
        AbstractDependency formula2 = (AbstractDependency)fact;
        // The formula itself is skipped so that only a different formula with an equal right-hand
        // side is returned, and the first match wins.
        if( !formula.equals( formula2 ) && formula2.rightHandEquals( formula ) ) {
          return formula2;
        }
      }
    }
    return null;
  }

  /**
   * Adds {@link ValueChange} to given {@link Modifications}. Represents logical LHS change.
   *
   * @param modifications Modifications to add change to.
   * @param formula Formula.
   * @param value LHS value.
   */
  public static void addLogicalLhsModification( Modifications modifications, Formula formula,
    boolean value ) {
    // The left-hand side is cast to an unknown value, which throws if it has already become a
    // constant.
    modifications.add( new ValueChange( (UnknownValue)formula.getLeftHandSide(),
      UConstant.getLogicalConstant( formula.getLhsType(), value ) ) );
  }
}
