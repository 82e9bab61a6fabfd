package com.ellelia.xtest.flowanalysis.rules.matchers;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.CompoundRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.EmptyListenerSimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

/**
 * Matches regions that can be non-null or non-zero. Matching may add assumptions to the simulation
 * state, so calling it has side effects.
 */
public final class NonNullRegionMatcher implements IRegionMatcher {

  private final boolean _bInitializePrimitiveTypes;


  private NonNullRegionMatcher( boolean bInitializePrimitveTypes ) {
    _bInitializePrimitiveTypes = bInitializePrimitveTypes;
  }


  @Override
  public boolean match( Region r, ISimulationContext context ) {
    if( r instanceof CompoundRegion ) {
      // Compound regions are treated as objects that always exist.
      return true; // all compound regions are non-null by default
    } else {
      ScalarRegion sr = (ScalarRegion)r;
      if( sr.getType().isPrimitive() ) {
        if( !_bInitializePrimitiveTypes ) {
          return true; // all primitive types are non-null by default, but reported paths are created from variable-traversing nodes from simulation graph elements,
          // so the variable has to have contain an actual assigned value even for default assignment
        } else {
          PathSimulationState simState = context.getSimulationState();
          Value val = USimulationState.getRegionValue( context, sr );
          // Constrains the path so the unknown value is not zero, making the match hold on this
          // path from now on.
          if( val instanceof UnknownValue ) {
            // unknown value: assert it is non-zero
            simState.assertNotEquality(
                new EmptyListenerSimulationContext( context ),
                (UnknownValue)val,
                UConstant.getZero( sr.getType() ) );
            return true;
          } else {
            // A known value matches only when it is not zero.
            return !UConstant.isZero( val );
          }
        }
      } else {
        // Non-primitive references are asked to be initialized as non-null; the result tells
        // whether that is possible.
        return USimulationState.initializeNonNullReference( new EmptyListenerSimulationContext( context ), sr );
      }
    }
  }

  /** Instance that checks only non-primitive types; primitive types always match. */
  public static final IRegionMatcher INSTANCE = new NonNullRegionMatcher( false );

  /** Instance that checks both primitive and non-primitive types. */
  public static final IRegionMatcher INSTANCE_WITH_PRIMITIVE_TYPES_INCLUDED = new NonNullRegionMatcher( true );
}
