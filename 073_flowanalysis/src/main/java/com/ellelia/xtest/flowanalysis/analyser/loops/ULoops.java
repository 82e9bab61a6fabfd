/*
 * Finds the loop a simulated path is currently inside and counts how many iterations of that loop
 * the path has finished. Both helpers start from the simulation context's current pointer. The
 * first resolves a loop descriptor from the path's last element or its call stack. The second adds
 * the pointer's position at the loop header to the context's recorded count.
 */
package com.ellelia.xtest.flowanalysis.analyser.loops;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.CallStack;
import com.ellelia.xtest.flowanalysis.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;

public class ULoops {

  /**
   * Returns null when there is no current element. Otherwise the last path element's own loop
   * wins. Failing that, it uses the call stack of the forward context, or of the backward one when
   * forward is null, and scans it from its top (the last index) downward, so the innermost
   * enclosing call's loop is returned first.
   */
  public static LoopDescriptor getLoopDescriptor( ISimulationContext simContext ) {
    if( simContext.getCurrentElement() == null ) {
      return null;
    }
    FlowPath path = simContext.getCurrentElement().getFlowPath();
    LoopDescriptor ld = path.getLastPathElement().getCfgElement().getLoopDescriptor();
    if( ld != null ) {
      return ld;
    } else {
      CallStack callStack = (path.getForwardContext() != null ?
        path.getForwardContext() : path.getBackwardContext()).getCallStack();
      // check call stack
      for( int i = callStack.size() - 1; i >= 0; i-- ) {
        MethodCallPathElement mcpe = callStack.get( i );
        ld = mcpe.getCfgElement().getLoopDescriptor();
        if( ld != null ) {
          return ld;
        }
      }
    }
    return null;
  }

  public static int getAlreadyDoneIterations(
    ISimulationContext simContext,
    LoopDescriptor loopDescriptor )
  {
    // Example: two recorded iterations, the pointer on the header, the path ending on the header's
    // then-element and a do/while header give 2 + 1 + 1 = 4.
    int alreadyDoneIterations = simContext.getLoopIteration( loopDescriptor.getLoopHeader() );
    if( alreadyDoneIterations == -1 ) { // not iterated yet
      alreadyDoneIterations = 0;
    }

    IFlowPathElementPointer simulationPointer = simContext.getCurrentElement();
    // check if the loop body has been fully interpreted
    if( simulationPointer.getPathElement().getCfgElement().equals( loopDescriptor.getLoopHeader() ) ) { // assure that we are at the predicate element
      IFlowPathElementPointer endPointerOfPath = simulationPointer.getFlowPath().getLastElementPointer();
      if( endPointerOfPath.getPathElement().getCfgElement().equals( loopDescriptor.getLoopHeader().getThenFlowElement() ) ) {
        // the loop body has been already interpreted
        alreadyDoneIterations++;
      }
    }

    if( UControlFlowElement.isDoWhile( loopDescriptor.getLoopHeader() ) ) { // do/while body runs before the first check
      alreadyDoneIterations++;
    }

    return alreadyDoneIterations;
  }

}
