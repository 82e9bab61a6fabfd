package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;

/**
 * Strategy for the value-writing step of an assignment, parameterized by direction.
 */
public interface IAssignmentSimulator {

  /**
   * A core part of assignment simulation. Assigns value to the region.
   * 
   * @param context the simulation context.
   * @param region place to which to assign value.
   * @param simulationDirection current simulation direction.
   */
  public void simulate(
    ISimulationContext context,
    Region region,
    SimulationDirection simulationDirection);

}
