/*
 * Applies an assignment from one value provider to a target region, then reports the allocation to
 * the context's listener. simulate first lets the given SimulationDirection perform the
 * assignment. It then visits the target region: structure and array regions are reported directly.
 * A scalar region is reported as a scalar unless its type is an array and it refers to an
 * ArrayRegion.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.IRegionVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.StructureRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;

/**
 * Simulates assignment of a value provider.
 */
public class ValueProviderAssignmentSimulator implements IAssignmentSimulator {

  /**
   * Creates a value provider assignment simulator with the given provider.
   * 
   * @param valueProvider
   *          Value provider.
   */
  public ValueProviderAssignmentSimulator( final IValueProvider valueProvider ) {
    _valueProvider = valueProvider;
  }

  public void simulate(
    final ISimulationContext context,
    final Region targetRegion,
    final SimulationDirection simulationDirection ) {

    final PathSimulationState simulationState = context.getSimulationState();

    // The visitor below runs after this call, so any reference target it reads comes from the
    // state as the assignment left it.
    simulationDirection.executeValueProviderAssignment( context, _valueProvider, targetRegion );

    targetRegion.accept( new IRegionVisitor() {

      public void visitStructureRegion( final StructureRegion region ) {

        context.getListener().structureAllocation( region, _valueProvider );
      }

      public void visitScalarRegion( final ScalarRegion region ) {

        // An array-typed scalar holds a reference. When that reference resolves to an ArrayRegion,
        // the allocation is reported on the array itself and its elements are marked initialized;
        // the early return then skips the scalar report.
        if( region.getType().isArray() ) {
          final Region referenceTarget = USimulationStateReading.getReferenceTarget( simulationState, region );
          if( referenceTarget instanceof ArrayRegion ) {
            context.getListener().arrayAllocation( (ArrayRegion)referenceTarget, _valueProvider );
            ((ArrayRegion)referenceTarget).setElementsInitialized( true );
            return;
          }
        }

        context.getListener().scalarAllocation( region, _valueProvider );
      }

      public void visitArrayRegion( final ArrayRegion region ) {

        context.getListener().arrayAllocation( region, _valueProvider );
      }
    } );
  }

  private final IValueProvider _valueProvider;
}
