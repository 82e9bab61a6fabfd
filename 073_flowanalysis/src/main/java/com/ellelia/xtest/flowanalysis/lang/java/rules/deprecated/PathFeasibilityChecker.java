/*
 * Decides whether a flow path is feasible by simulating its elements forward in order and
 * reporting failure as soon as any element's simulation throws. isFeasible installs a fresh
 * simulation context on the path, prepares the path for forward simulation, then hands each
 * element pointer to one simulator that the checker keeps across calls. Each check is timed by a
 * shared meter.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.PathSimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.USimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ElementSimulatorException;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.IPathElementSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathElementSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ForwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;

/**
 * This class determines if a FlowPath is feasible
 */

public class PathFeasibilityChecker {

  /**
   * One forward-direction simulator is reused for every path this instance checks.
   */
  private final IPathElementSimulator _pathElementSimulator = new PathElementSimulator(
      ForwardSimulationDirection.INSTANCE );

  /**
   * @param path the path passed through all path elements
   * @return true if path is simulated with no exceptions
   */
  public boolean isFeasible( FlowPath path ) {
    _PATH_CHECKING_PROFILER.start();
    try {
      PathSimulationContext simulationContext = new PathSimulationContext( path );
      path.setSimulationContext( simulationContext );

      USimulationContext.prepareForSimulation( ForwardSimulationDirection.INSTANCE, path );

      // The do-while processes the first pointer before any null test, so the path must have a
      // first element.
      IFlowPathElementPointer pep = path.getFirstElementPointer();

      try {
        do {
          _pathElementSimulator.process( simulationContext, pep );
          pep = pep.getNext();
        } while( pep != null );
      } catch( ElementSimulatorException e ) {
        return false;
      }
      return true;
    } finally {
      // Stopping in finally keeps the meter balanced on both returns and on any other exception.
      _PATH_CHECKING_PROFILER.stop();
    }
  }

  private static final PerformanceMeter _PATH_CHECKING_PROFILER =
      UProfiler.getMeter( "PathFeasibilityChecker.isFeasible" );

}
