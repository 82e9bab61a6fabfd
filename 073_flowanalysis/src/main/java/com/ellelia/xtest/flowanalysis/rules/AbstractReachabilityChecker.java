package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.CompoundRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ILocalizedReferenceVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.LocalizedReference;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Walks the regions reachable from a region in a simulation state (its sub-regions, the region a
 * reference in it points to and, when asked, the regions it is a part of) and reports each
 * reached region of a given collection of target regions.
 */
public abstract class AbstractReachabilityChecker {

  private final AbstractSimulationState _simulationState;
  private final Collection<Region> _targetRegions;
  private final boolean _bTraverseThroughTargets;

  protected AbstractReachabilityChecker( AbstractSimulationState simulationState, Collection<Region> targetRegions ) {
    this( simulationState, targetRegions, true );
  }

  /**
   * @param bTraverseThroughTargets whether the walk goes on through a reached target region
   */
  protected AbstractReachabilityChecker( AbstractSimulationState simulationState, Collection<Region> targetRegions,
                                         boolean bTraverseThroughTargets ) {
    _simulationState = simulationState;
    _targetRegions = targetRegions;
    _bTraverseThroughTargets = bTraverseThroughTargets;
  }

  protected final AbstractSimulationState getSimulationState() {
    return _simulationState;
  }

  /**
   * Reports the target regions reachable from the region, going into containing regions too.
   */
  public void checkReachable( Region region ) {
    checkReachable( region, true );
  }

  public void checkReachable( Region region, boolean traverseFieldBinding ) {
    if( region == null ) {
      return;
    }
    // Every region is marked as visited when it is queued, so each region is handled once and
    // cycles of references or containment end the walk.
    Set<Region> visited = new HashSet<Region>();
    Deque<Region> queue = new ArrayDeque<Region>();
    queue.add( region );
    visited.add( region );
    while( !queue.isEmpty() ) {
      Region current = queue.poll();
      // Variables are reported for every region taken from the queue, target or not, and before
      // the target check.
      visitLocalizedReferences( current );
      if( _targetRegions.contains( current ) ) {
        regionReachable( current );
        // The start region is always walked on, even when it is a target. A target reached later
        // is still reported, but with traversal through targets off its sub-regions, referenced
        // region and containers are not queued.
        if( !_bTraverseThroughTargets && current != region ) {
          continue;
        }
      }
      if( current instanceof CompoundRegion ) {
        for( Region subRegion : ( (CompoundRegion<?>)current ).getSubRegions() ) {
          if( subRegion != null && visited.add( subRegion ) ) {
            queue.add( subRegion );
          }
        }
      }
      // Only the region the value of the current region refers to is followed. Without a value
      // nothing is followed.
      Value value = _simulationState.getValue( current );
      Region target = value != null ? _simulationState.getReferenceTarget( value ) : null;
      if( target != null && visited.add( target ) ) {
        queue.add( target );
      }
      // This walks upwards, to the structures or arrays the current region is a field or element
      // of.
      if( traverseFieldBinding ) {
        for( SubRegionBinding binding : _simulationState.getSubRegionBindings( current ) ) {
          Region container = binding.getContainingRegion();
          if( container != null && visited.add( container ) ) {
            queue.add( container );
          }
        }
      }
    }
  }

  /**
   * Called for each reached target region.
   */
  protected abstract void regionReachable( Region region );

  /**
   * Called for each variable (global, parameter, local or returned value) that refers to a region
   * reached by the walk; does nothing by default.
   */
  public void localizedReferenceReached( LocalizedReference localizedReference, Region region ) {
  }

  private void visitLocalizedReferences( final Region region ) {
    // Only a full SimulationState has an environment to look variables up in; for other states no
    // variable is ever reported.
    if( !( _simulationState instanceof SimulationState ) ) {
      return;
    }
    ((SimulationState)_simulationState).getEnvironment().visitLocalizedReferences( new ILocalizedReferenceVisitor() {
      @Override
      public void visitLocalizedReference( LocalizedReference reference ) {
        localizedReferenceReached( reference, region );
      }
    }, region );
  }
}
