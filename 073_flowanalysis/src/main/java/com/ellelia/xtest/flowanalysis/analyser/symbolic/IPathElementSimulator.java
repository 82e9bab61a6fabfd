package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;

/**
 * Interface for types capable of performing simulation of a single element of a flow
 * path. The simulation is performed on a symbolic simulation context.
 */
public interface IPathElementSimulator {

  /**
   * Executes symbolic simulation of a path element on a given symbolic simulation context.
   *
   * @param simContext   symbolic simulation context used to simulate a path element
   * @param pathElement  the structure denoting a part of a flow path to be simulated
   *
   * @return {@code true} if simulation was successful, {@code false} in case of infeasible path
   *
   * @throws ElementSimulatorException when simulation fails due to an unexpected exception
   */
  boolean process( ISimulationContext simContext, IFlowPathElementPointer pathElement )
    throws ElementSimulatorException;

}
