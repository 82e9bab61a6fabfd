package com.ellelia.xtest.flowanalysis.cfg.iterator;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.cfg.ICfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.iterator.direction.ICfeIterationDirection;
import com.ellelia.xtest.flowanalysis.cfg.scales.HeavyCallsCfeScales;
import com.ellelia.xtest.flowanalysis.cfg.scales.ICfeScales;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * CFG iterator which always fetches the queued element with the smallest accumulated weight, so that each CFE is
 * reached through its shortest weighted path. Weights of elements are provided by {@link ICfeScales}; the shortest
 * distance of each reached element is kept in {@link #_iteratedElementsMap}.
 */
public final class CfgShortestWeightPathFinder extends FlowGraphIterator {

  /**
   * Heavy calls scales created with weight 4.
   */
  public static final ICfeScales SCALES_HEAVY_CALLS = new HeavyCallsCfeScales(4);

  private final ICfeScales _scales;
  private int _currentDistance = 0;

  protected CfgShortestWeightPathFinder(ICfeIterationDirection iterationDirection, ICfeScales scales) {
    super(iterationDirection);
    _scales = scales;
  }

  /**
   * The cfg path is based on {@link #_scales scales} current iteration to show distance of {@link #next() current
   * item}.
   *
   * @param element element, which distance from iteration start should be returned
   * @return distance of element calculated for scales used to creation or {@link Integer#MAX_VALUE} if the element
   *         was not reached. It may be compared with distance of other elements ensuring which is nearest from
   *         iteration start.
   */
  public int getDistance(IControlFlowElement element) {
    // Unreached elements report Integer.MAX_VALUE, so they compare as farther away than any
    // reached one.
    Integer result = _iteratedElementsMap.get(element);
    return result == null ? Integer.MAX_VALUE : result.intValue();
  }

  @Override
  protected void enqueueFirst(IControlFlowElement cfe) {
    // There is no front or back here: order comes only from the distances.
    enqueueLast(cfe);
  }

  @Override
  protected void enqueueLast(IControlFlowElement cfe) {
    // Distance is the distance of the element being fetched plus the weight of this element; for
    // example 3 plus weight 4 gives 7.
    int newDistance = _currentDistance + _scales.getWeight(cfe);

    // update distance
    Integer previous = _iteratedElementsMap.get(cfe);
    // The first time an element is reached it joins the queue; later it only gets a shorter
    // distance, since it is already queued or finished.
    if (previous == null) {
      _queue.add(cfe);
    } else if (previous <= newDistance) {
      // shorter distance is the best
      return;
    }
    // Lowering the distance of an element already fetched does not requeue it.
    _iteratedElementsMap.put(cfe, newDistance);
  }

  @Override
  protected IControlFlowElement fetchFromQueue() {
    IControlFlowElement currentElement = null;
    int bestDistance = Integer.MAX_VALUE;
    // Linear scan over the queue; on a tie the earliest queued element wins because only a
    // strictly smaller distance replaces it.
    for (IControlFlowElement element : _queue) {
      int distance = _iteratedElementsMap.get(element).intValue();
      if (bestDistance > distance) {
        bestDistance = distance;
        currentElement = element;
      }
    }

    if (currentElement == null) {
      throw new NoSuchElementException();
    }
    // Later enqueues measure from this element's distance.
    _currentDistance = bestDistance;
    _queue.remove(currentElement);
    return currentElement;
  }

  /**
   * @param cfg CFG which shortest distances provider should be created
   * @param iterationDirection direction of iteration
   * @param scales scales providing weights of elements
   * @return fully iterated finder which may return shortest distance for each of reached elements
   */
  public static CfgShortestWeightPathFinder getShortestDistanceProvider(ICfg cfg,
      ICfeIterationDirection iterationDirection,
      ICfeScales scales) {
    _GET_SHORTEST_DISTANCE_PROVIDER.start();
    try {

      CfgShortestWeightPathFinder result = new CfgShortestWeightPathFinder(iterationDirection, scales);
      result.initialize(cfg);
      // Runs the whole iteration so every reachable element gets its final distance before the
      // finder is returned.
      while (result.hasNext()) {
        // iterate to create distance provider
        result.next();
      }
      return result;
    } finally {
      _GET_SHORTEST_DISTANCE_PROVIDER.stop();
    }
  }

  private static final PerformanceMeter _GET_SHORTEST_DISTANCE_PROVIDER = UProfiler
      .getMeter("CfgShortestWeightPathFinder.getShortestDistanceProvider");
}
