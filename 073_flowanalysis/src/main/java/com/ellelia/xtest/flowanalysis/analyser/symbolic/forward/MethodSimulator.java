package com.ellelia.xtest.flowanalysis.analyser.symbolic.forward;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.MethodVariables;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.xtest.flowanalysis.cfg.element.IReturnStatement;

/**
 * This class is responsible for processing method call.
 * It can be implemented either forward or backward.
 */
public abstract class MethodSimulator
{

  protected MethodSimulator()
  {
  }

//////////////////////////////////////////////////////////////////////
// Inquiry
//////////////////////////////////////////////////////////////////////

  /**
   * Simulate return statement.
   * 
   * @param context is simulation context
   * @param statement is return statement
   * @param direction is simulation direction
   */
  public static void processReturnStatement( ISimulationContext context,
                                             IReturnStatement statement,
                                             SimulationDirection direction )
  {
    PathSimulationState simulationState = context.getSimulationState();
    // The top frame belongs to the method that is returning; its returned region is the caller's
    // receiver.
    MethodVariables returnContext = (MethodVariables)simulationState.getEnvironment().peekCallStackVariables();

    // Process right-hand-side expression
    IAssignmentSimulator assignSimulator = USimulationState.processRhsSimpleExpression( context,
                                                                                        statement.getReturnedValue() );

    Region returnedRegion = returnContext.getReturnedRegion();

    // The call result is discarded, for example when it is used as a bare statement. The
    // right-hand side above has still been processed.
    if( returnedRegion == null ) {
      /*
       * No region receives the returned value.
       */
      return;
    }

    // Assign value
    assignSimulator.simulate( context, returnedRegion, direction );
  }
}
