/*
 * Computes, for a control flow element, the set of all elements from which control can reach it.
 * It walks backwards breadth-first over ordinary previous-element links plus exceptional links
 * into catch and finally blocks. Results are memoised per element in an instance map. Each search
 * is timed by a class-wide profiler meter and gives up with an empty set once the time validator
 * reports its limit.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.cfg.element.ICatchBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IFinallyBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.ITryBlock;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public final class CfgPredecessorsProvider {


  /**
   * The time validator only matters on the first call for an element: an empty set produced by the
   * time limit is stored like any other result and is returned by later calls without a new
   * search.
   */
  public Set<IControlFlowElement> getPossiblePredecessors( IControlFlowElement cfe, ITimeValidator timeValidator )
  {
    Set<IControlFlowElement> predecessors = _predecessorsMap.get( cfe );
    if( predecessors == null ) {
      predecessors = calculatePossiblePredecessors( cfe, timeValidator );
      _predecessorsMap.put( cfe, predecessors );
    }
    return predecessors;
  }

  private Set<IControlFlowElement> calculatePossiblePredecessors( IControlFlowElement continuationPoint,
                                                                  ITimeValidator timeValidator )
  {
    _PROFILER.start();
    try {
      Set<IControlFlowElement> predecessors = new HashSet<IControlFlowElement>();
      Queue<IControlFlowElement> newPredecessors = new LinkedList<IControlFlowElement>();

      // The start counts as its own predecessor, which also keeps loop back edges from re-queuing
      // it.
      predecessors.add( continuationPoint );

      IControlFlowElement predecessor = continuationPoint;
      while( predecessor != null ) {

        ArrayList<IControlFlowElement> previousElements = getPreviousElements( predecessor );

        for( int i = 0; i < previousElements.size(); i++ ) {
          IControlFlowElement prevElement = previousElements.get( i );
          // add is false for elements already seen, so each element is queued and expanded once
          // and cycles end. Example: with B before A and C before B, starting at A the set grows
          // {A}, {A,B}, {A,B,C}, then the empty queue ends the loop.
          if( predecessors.add( prevElement ) ) {
            newPredecessors.add( prevElement );
          }
        }

        // Checked after each expansion; reaching the limit discards the partial set.
        if( timeValidator.isTimeLimitReached() ) {
          return Collections.emptySet();
        }

        predecessor = newPredecessors.poll();

      }

      return predecessors;

    }
    finally {
      _PROFILER.stop();
    }
  }

  private final Map<IControlFlowElement, Set<IControlFlowElement>> _predecessorsMap;

  private static final PerformanceMeter _PROFILER;

  static {
    _PROFILER = UProfiler.getMeter( "CfgPredecessorsProvider.calculatePredecessors" );
  }

  private ArrayList<IControlFlowElement> getPreviousElements( IControlFlowElement cfe )
  {

    IControlFlowElement[] previousElements = cfe.getPreviousFlowElements();
    // Arrays.asList is fixed-size, so it is copied into an ArrayList that can take the exceptional
    // predecessors.
    ArrayList<IControlFlowElement> result = new ArrayList<IControlFlowElement>( Arrays.asList( previousElements ) );

    addPreviousElementsWithExceptionalFlow( result, cfe );

    return result;
  }

  private void addPreviousElementsWithExceptionalFlow( ArrayList<IControlFlowElement> result,
                                                      IControlFlowElement cfe )
  {

    IExceptionBlock containingBlock = cfe.getContainingBlock();

    // Climbs outward only while cfe leads each enclosing block, returning at the first block it
    // does not lead. A finally leader gains every element of its try block and of each catch
    // block, and a catch leader gains every element of its try block; other blocks add nothing but
    // are climbed through.
    while( containingBlock != null ) {

      IControlFlowElement leader = containingBlock.getLeader();
      if( !leader.equals( cfe ) ) {
        return;
      }

      if( containingBlock instanceof IFinallyBlock ) { //////////////////////// we are leaving 'finally' block

        IFinallyBlock finallyBlock = (IFinallyBlock)containingBlock;
        ITryBlock tryBlock = finallyBlock.getTryBlock();
        collectExceptionBlockElements( result, tryBlock );

        for( ICatchBlock catchBlock : tryBlock.getCatchBlocks() ) {
          collectExceptionBlockElements( result, catchBlock );
        }

      } // end of 'finally' block processing
      else if( containingBlock instanceof ICatchBlock ) { /////////////// we are leaving 'catch' block - in 'try' block

        ICatchBlock catchBlock = (ICatchBlock)containingBlock;
        collectExceptionBlockElements( result, catchBlock.getTryBlock() );

      }

      containingBlock = containingBlock.getContainingBlock();
    }

  }

  private static void collectExceptionBlockElements( ArrayList<IControlFlowElement> result,
                                                     IExceptionBlock block )
  {
    for( IControlFlowElement cfe : block ) {
      result.add( cfe );
    }
  }

  public CfgPredecessorsProvider()
  {
    _predecessorsMap = new HashMap<IControlFlowElement, Set<IControlFlowElement>>();
  }
}
