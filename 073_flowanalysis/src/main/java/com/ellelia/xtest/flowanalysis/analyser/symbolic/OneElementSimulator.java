package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.OneElementChecker;
import com.ellelia.xtest.flowanalysis.common.IStringConstants;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;

/**
 * Simulates only one element in a control flow graph.
 */
public class OneElementSimulator extends ElementSimulator {

  public OneElementSimulator(SimulationDirection simulationDirection) {
    super( simulationDirection );
    // Only one element is checked, and it is run by a backward executor whatever the simulation
    // direction.
    setExecutor( new OneElementChecker( new BackwardElementExecutor() ) );
  }

  /**
   * Processes the given path element in the given simulation context.
   * 
   * @param context simulation context
   * @param pathElement path element to simulate
   * @return true on success, false otherwise
   */
  public boolean process(ISimulationContext context, IFlowPathElementPointer pathElement) {
    try {
      return super.process( context, pathElement );
    } catch(ElementSimulatorException exception) {
      logException( context, pathElement, exception );
    }
    return false;
  }

  protected boolean isExceptionThrown() {
    return false;
  }

  private void logException(ISimulationContext context, IFlowPathElementPointer pathElement, Exception exception) {
    Logger.INSTANCE.warn( exception );
    // The full element and context go only to the debug log, because they can be large.
    String sDebugLogMessage = UFormat.format( "One element simulation error:" + IStringConstants.LINE_SEPARATOR + //$NON-NLS-1$
      "{0}" + IStringConstants.LINE_SEPARATOR + "Context: {1}", new Object[] { pathElement, context } ); //$NON-NLS-1$ //$NON-NLS-2$
    Logger.INSTANCE.debug( sDebugLogMessage );
  }
}
