package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;

/**
 * Utility class for {@link ISimulationContext} initialization.
 * Initialization is necessary in elements simulation on the {@link FlowPath}.
 */
public final class USimulationContext {
  
  private USimulationContext() {}

  public static void prepareForSimulation( SimulationDirection simulationDirection, FlowPath path) {
    // The simulation context is positioned at the element added first in the simulation's path
    // direction.
    IPathElement pathElement = (simulationDirection.getPathDirection().getFirstAdded( path )).getPathElement();
    path.getSimulationContext().prepareForSimulation( pathElement, simulationDirection );
  }

}
