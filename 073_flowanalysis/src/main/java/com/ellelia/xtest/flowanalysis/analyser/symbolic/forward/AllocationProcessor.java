package com.ellelia.xtest.flowanalysis.analyser.symbolic.forward;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.RefineableGeneralType;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.StructureRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.AllocationAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.NewValueAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Allocates a region according to value of allocation expression.
 */
public final class AllocationProcessor implements IRhsProcessor {

  public static final IRhsProcessor INSTANCE = new AllocationProcessor();

  /**
   * Enforces using {@link #INSTANCE}.
   */
  private AllocationProcessor() {
    // empty
  }

  /**
   * Array initializers, simple types and other types each take their own allocation path. A null
   * value provider leaves non-simple, non-array types with a null reference.
   */
  @Override
  public IAssignmentSimulator process( IExpression rhsExpression,
                                       ISimulationContext context ) {
    AllocationExpression operator = (AllocationExpression)rhsExpression;
    IModelGeneralType typeOperand = operator.getTypeOperand();
    IValueProvider valueProvider = operator.getValueProvider();
    SimulationState simulationState = context.getSimulationState();
    if( rhsExpression instanceof ArrayInitExpression ) {
      ISimpleExpression[] aDimensions = ((ArrayInitExpression)rhsExpression).getValues();
      // With no listed dimensions the region is built from the type alone through the simulation
      // state.
      ArrayRegion arrayRegion = aDimensions.length > 0
                                                      ? USimulationState.createArrayRegion( typeOperand, aDimensions, context )
                                                      : simulationState.createArrayRegion(
                                                          context, typeOperand, true );
      // Elements are marked initialized only when the number of array levels in the type equals
      // the number of dimensions given.
      if( areDimensionsWellDefined( arrayRegion, aDimensions ) ) {
        arrayRegion.setElementsInitialized( true );
      }
      if( valueProvider != null ) {
        context.getListener().arrayAllocation( arrayRegion, valueProvider );
      }
      return new NewValueAssignmentSimulator(
        simulationState.createReference( arrayRegion ),
        RegionAssignmentInfo.getOrCreate( 2L ),
        ((ArrayInitExpression)rhsExpression).getValueProvider() );
    }
    else if( typeOperand.isSimple() ) {
      StructureRegion structureRegion = USimulationState.createStructureRegion(
        simulationState, typeOperand, true );
      Value reference = simulationState.createReference( structureRegion );
      return new AllocationAssignmentSimulator( reference, valueProvider );
    }
    else {
      if( valueProvider != null ) {
        ScalarRegion scalarRegion = simulationState.createScalarRegion( typeOperand );
        Value reference = simulationState.createReference( scalarRegion );
        return new AllocationAssignmentSimulator( reference, valueProvider );
      }
      // Without a value provider no scalar region is created, and the simulator gets a null
      // reference.
      return new AllocationAssignmentSimulator( null, valueProvider );
    }
  }

  /**
   * Checks if the array region equivalent of allocation expression does not lack information
   * about its dimensions.
   *
   * @param arrayRegion Region to check.
   * @param aDimensions Dimensions extracted by simulation framework from the allocation
   * expression.
   * @return <code>true</code> if, and only if, all dimensions of the array are well described.
   */
  private static boolean areDimensionsWellDefined( ArrayRegion arrayRegion,
                                                   ISimpleExpression[] aDimensions ) {
    RefineableGeneralType regionType = arrayRegion.getGeneralType();
    // Counts array nesting levels. For int[][] with two dimensions the loop ends at dx 2 and the
    // check passes; with one dimension it stops early and returns false.
    int dx = 0;
    while( regionType != null && regionType.isArray() ) {
      if( dx >= aDimensions.length ) {
        // Dimension of this array was not described in the allocation expression, despite
        // it participates in the complex type held by this array region.
        return false;
      }
      regionType = regionType.getComponentType();
      dx++;
    }
    if( dx < aDimensions.length ) {
      // There are too many dimensions described, surplus values have no meaning
      // relatively to this array region.
      return false;
    }
    return true;
  }
}
