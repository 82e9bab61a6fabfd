package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Simulation state traverser which will traverse all regions in deterministic order if
 * the passed regions comparator is deterministic (this will always return same comparison result
 * for the same regions pair). Default 'HashSet' order is not constant across different
 * applications runs.
 */
class OrderedSimulationStateTraverser extends SimulationStateTraverser {

  private final Comparator<? super Region> _regionsComparator;

  OrderedSimulationStateTraverser( AbstractSimulationState simulationState,
    Comparator<? super Region> regionsComparator, boolean traverseAllReferers,
    boolean processRefsToIndxs )
  {
    super( simulationState, traverseAllReferers, processRefsToIndxs );
    _regionsComparator = regionsComparator;
  }

  @Override
  protected Collection<Region> getReferringRegions( Value reference ) {
    // Sorting a copy makes the order of referring regions repeatable between runs, as long as the
    // comparator is deterministic.
    List<Region> regionsList = new ArrayList<Region>( super.getReferringRegions( reference ) );
    Collections.sort( regionsList, _regionsComparator );
    return regionsList;
  }
}
