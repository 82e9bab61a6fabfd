package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;

import java.util.Collection;
import java.util.Iterator;

/**
 * Finds all transitions between given set of regions and target regions.
 */
public abstract class TransitionsFinder extends AbstractReachabilityChecker {

  private Region _sourceRegion = null;

  /**
   * Creates checker instance to check transitions between specified regions.
   *
   * @param simulationState State of the simulation which should be checked.
   * @param targetRegions   Set of regions which should be visited based on.
   */
  protected TransitionsFinder(AbstractSimulationState simulationState, Collection<Region> targetRegions) {
    super(simulationState, targetRegions);
  }

  /**
   * Calling with a single region always traverses field bindings.
   */
  @Override
  public void checkReachable(Region region) {
    checkReachable(region, true);
  }

  @Override
  public void checkReachable(Region sourceRegion, boolean traverseFieldBinding) {
    // The current source must be stored before traversal, because regionReachable reports
    // transitions from it during the super call.
    _sourceRegion = sourceRegion;
    super.checkReachable(sourceRegion, traverseFieldBinding);
  }

  public void checkReachable(Iterator<Region> sourceRegions, boolean traverseFieldBinding) {
    while (sourceRegions.hasNext()) {
      checkReachable(sourceRegions.next(), traverseFieldBinding);
    }
  }

  @Override
  protected void regionReachable(Region targetRegion) {
    // Reference comparison drops the trivial self transition when a source reaches itself.
    if (_sourceRegion != targetRegion) {
      transitionFound(_sourceRegion, targetRegion);
    }
  }

  /**
   * The method called for each transition.
   */
  abstract protected void transitionFound(Region from, Region to);
}
