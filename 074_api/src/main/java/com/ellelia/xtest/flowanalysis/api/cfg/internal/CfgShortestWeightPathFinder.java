/*
 * Computes the least total weight of a path to each element the inherited flow-graph iteration
 * reaches, Dijkstra style, with weights taken from an ICfeScales. enqueueLast records a tentative
 * distance as the current distance plus the element's own weight. fetchFromQueue hands out the
 * queued element with the smallest recorded distance and makes that the new current distance.
 * getShortestDistanceProvider runs the iteration to the end, so getDistance then reads final
 * values.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.internal;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.api.cfg.FlowGraphIterator;
import com.ellelia.xtest.flowanalysis.api.cfg.ICfeIterationDirection;
import com.ellelia.xtest.flowanalysis.api.cfg.ICfg;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over IControlFlowElements and provides a shortest weight path
 * starting from the head of provided CFG.
 */
public final class CfgShortestWeightPathFinder extends FlowGraphIterator {

  private final ICfeScales _scales;
  /**
   * Distance of the element fetched last. It is 0 before any fetch, so an element enqueued then
   * gets just its own weight.
   */
  private int              _currentDistance = 0;

  /**
   * Constructs an iterator for visiting specified CFG
   * 
   * @param iterationDirection graph iteration direction
   * @param scales elements weights
   */
  protected CfgShortestWeightPathFinder( ICfeIterationDirection iterationDirection, ICfeScales scales ) {
    super( iterationDirection );
    _scales = scales;
  }

  public int getDistance( IControlFlowElement element ) {
    Integer result = _iteratedElementsMap.get( element );
    // Elements that were never enqueued report Integer.MAX_VALUE.
    return ( null == result ) ? Integer.MAX_VALUE : result.intValue();
  }

  @Override
  protected void enqueueFirst( IControlFlowElement cfe ) {
    // Both ends of the queue behave alike, since fetchFromQueue ignores order and picks by
    // distance.
    enqueueLast( cfe );
  }

  @Override
  protected void enqueueLast( IControlFlowElement cfe ) {
    // Example with SCALES_HEAVY_CALLS: after fetching an element at distance 1, a following method
    // call gets 1 + 4 = 5 and a plain element gets 1 + 1 = 2.
    int newDistance = _currentDistance + _scales.getWeight( cfe );
    Integer previous = _iteratedElementsMap.get( cfe );

    // Only the first sighting adds the element to the queue. A later, shorter distance just
    // overwrites the map entry, which fetchFromQueue reads while the element waits.
    if( null == previous ) {
      _queue.add( cfe );
    }
    else {
      if( previous <= newDistance ) {
        return;
      }
    }
    _iteratedElementsMap.put( cfe, newDistance );
  }

  @Override
  protected IControlFlowElement fetchFromQueue() {

    IControlFlowElement currentElement = null;
    int bestDistance = Integer.MAX_VALUE;

    Iterator<IControlFlowElement> iterator = _queue.iterator();
    while( iterator.hasNext() ) {
      IControlFlowElement element = iterator.next();
      int distance = _iteratedElementsMap.get( element ).intValue();
      // The strict comparison keeps the first of several equally distant elements, in queue
      // iteration order.
      if( bestDistance > distance ) {
        bestDistance = distance;
        currentElement = element;
      }
    }

    if( null == currentElement ) {
      throw new NoSuchElementException();
    }
    else {
      _currentDistance = bestDistance;
      _queue.remove( currentElement );
      return currentElement;
    }
  }
  
  public static CfgShortestWeightPathFinder getShortestDistanceProvider( ICfg cfg, 
                                                                         ICfeIterationDirection iterationDirection,
                                                                         ICfeScales scales ) {
    _GET_SHORTEST_DISTANCE_PROVIDER.start();
    try {
      CfgShortestWeightPathFinder shortestDistanceProvider = new CfgShortestWeightPathFinder( iterationDirection, scales );
      shortestDistanceProvider.initialize( cfg );
      while( shortestDistanceProvider.hasNext() ) {
        shortestDistanceProvider.next();
      }

      return shortestDistanceProvider;
    }
    finally {
      // Stopping in finally keeps the meter balanced even when the iteration throws.
      _GET_SHORTEST_DISTANCE_PROVIDER.stop();
    }
  }

  public static final ICfeScales SCALES_HEAVY_CALLS = new HeavyCallsCfeScales( 4 );

  private static final PerformanceMeter _GET_SHORTEST_DISTANCE_PROVIDER = UProfiler.getMeter( "CfgShortestWeightPathFinder.getShortestDistanceProvider" ); //$NON-NLS-1$
}
