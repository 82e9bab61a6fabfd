/*
 * Builds the simulator for a reallocation-style call. It takes the current call's variables from
 * the top of the call stack and fetches the region of operand 0 as the source and the value of
 * operand 1 as the new length. It then hands both to a ReallocSimulator.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.models;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ReallocSimulator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

public final class ReallocationMethodProcessor implements IModelProcessor {

  private final static int _SOURCE = 0;
  private final static int _DIMENSION = 1;

  public static final IModelProcessor INSTANCE = new ReallocationMethodProcessor();

  private ReallocationMethodProcessor() {

    // Empty
  }

  public IAssignmentSimulator process(
    final SimulationModelDescriptor descriptor,
    final ISimulationContext context ) {

    final PathSimulationState simulationState = context.getSimulationState();

    final IMethodVariables variables = simulationState.getEnvironment().peekCallStackVariables();

    final Region source = descriptor.getOperandRegion( variables, _SOURCE );

    // If the model defines fewer than two operands, getOperandValue returns null and the simulator
    // receives a null length.
    final Value lenghtValue = descriptor.getOperandValue( _DIMENSION, variables, context );

    return new ReallocSimulator( source, lenghtValue );
  }
}
