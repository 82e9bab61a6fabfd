/*
 * Builds the assignment for the return value of an allocation-style call modelled by a
 * SimulationModelDescriptor. process reads the current call's variables from the top of the call
 * stack and derives an element count from one or two operands. When the returned region refers to
 * something, it creates an array region of that size and returns a simulator that assigns a
 * reference to it. Otherwise the simulator assigns an unknown value.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.models;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.NewValueAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.NumericConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelGeneralType;

public final class AllocationMethodProcessor implements IModelProcessor {

  // Common assumptions

  // 1) Method has one parameter or two parameters (support for malloc, calloc)

  private final static int _DIMENSION = 0;
  /**
   * Operand positions passed to the descriptor: operand 0 is the count, and operand 1, when
   * present, multiplies it.
   */
  private final static int _DIMENSION_MULTIPLIER = 1;

  // 2) If method 'return' pointer type then get it base type
  // 3) Create array heap region with element type and pass dimension parameter as
  // dimension

  public static final IModelProcessor INSTANCE = new AllocationMethodProcessor();

  private AllocationMethodProcessor() {

    // Empty
  }

  public IAssignmentSimulator process(
    final SimulationModelDescriptor descriptor,
    final ISimulationContext context ) {

    final PathSimulationState simulationState = context.getSimulationState();

    final IMethodVariables variables = simulationState.getEnvironment().peekCallStackVariables();

    Value dimensionValue = getDimensionValue( descriptor, context, variables );

    final Region resultRegion = variables.getReturnedRegion();
    final Region targetRegion = USimulationStateReading.getReferenceTarget( simulationState, resultRegion );
    if( targetRegion != null ) {

      // The cast expects the returned region to be a ScalarRegion whenever it has a reference
      // target.
      final IModelGeneralType resultType = ((ScalarRegion)resultRegion).getType();
      // -1 stands for a count not known as a constant. For example, constant operands 10 and 4
      // give the value 40 and dimension 40, while a symbolic count leaves -1.
      int dimension = -1;
      if( dimensionValue instanceof NumericConstant ) {
        dimension = UConstant.getIntValue( (NumericConstant)dimensionValue );
      }
      IModelGeneralType arrayType = null;
      // Array or pointer results build the array type from their own referenced type. Any other
      // result type falls back to a pointer to the dialect's void primitive.
      if( resultType.isArray() || resultType.isPointer() ) {

        arrayType = ArrayRegion.getArrayTypeByReference( resultType, dimension );
      }
      else {
        arrayType = ArrayRegion.getArrayTypeByReference( resultType.getLanguageDialect()
          .findPrimitive( "void" )
          .getPointerType(), dimension );
      }

      // The dimension value itself, constant or not, is passed as the array's single size, so the
      // region keeps a symbolic size when no constant is known.
      final Region arrayRegion = //
        USimulationState.createArrayRegion( arrayType, new Value[]{dimensionValue}, context );

      // Assign array region to return variable.
      return new NewValueAssignmentSimulator(
        simulationState.createReference( arrayRegion ),
        RegionAssignmentInfo.getOrCreate( 2L ) );
    }
    // Cannot create array region assign unknown value to return value.
    else {
      return new NewValueAssignmentSimulator(
        simulationState.createUnknownValue(),
        RegionAssignmentInfo.getOrCreate( 4L ) );
    }
  }

  /**
   * Returns the single operand directly for one-operand models. With two operands, both must be
   * numeric constants to be multiplied with BinaryOperator.TIMES; any other combination yields a
   * fresh unknown value from the simulation state.
   */
  private static Value getDimensionValue(
    final SimulationModelDescriptor descriptor,
    final ISimulationContext context,
    final IMethodVariables variables ) {

    Value dimensionValue = descriptor.getOperandValue( _DIMENSION, variables, context );
    if( descriptor.getOperandsCount() == 1 ) {
      return dimensionValue;
    }
    if( dimensionValue instanceof NumericConstant ) {
      final Value multiplierValue =
        descriptor.getOperandValue( AllocationMethodProcessor._DIMENSION_MULTIPLIER, variables, context );
      if( multiplierValue instanceof NumericConstant ) {
        return BinaryOperator.TIMES.evaluate( (NumericConstant)dimensionValue,
          (NumericConstant)multiplierValue );
      }
    }

    final SimulationState simulationState = context.getSimulationState();
    return simulationState.createUnknownValue();
  }
}
