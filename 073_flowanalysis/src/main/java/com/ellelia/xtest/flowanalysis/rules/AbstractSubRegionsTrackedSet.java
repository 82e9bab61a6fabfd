package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SubRegionBinding;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Tracked set in which a region counts as tracked also when a region containing it (its structure
 * or array, at any depth) is tracked. Subclasses may exclude regions from this through
 * {@link #shouldBeSkipped(Region)}. The set is bound to the rule state of its path, whose
 * simulation state tells how regions contain each other.
 */
public abstract class AbstractSubRegionsTrackedSet extends TrackedSet {

  private SimulationBasedRuleEnforcer.RuleState _state;

  protected AbstractSubRegionsTrackedSet( Set<Region> initialSet, SimulationBasedRuleEnforcer.RuleState state ) {
    super( initialSet );
    _state = state;
  }

  public final SimulationBasedRuleEnforcer.RuleState getState() {
    return _state;
  }

  protected final PathSimulationState getSimulationState() {
    return _state.getSimulationState();
  }

  /**
   * @return <code>true</code> when the region or a region containing it is tracked and no region on
   *         the way is to be skipped
   */
  @Override
  public boolean contains( Region region ) {
    if( region == null ) {
      return false;
    }
    PathSimulationState simulationState = getSimulationState();
    Set<Region> visited = new HashSet<Region>();
    Region current = region;
    // Walks up the chain of containing regions. The visited set ends the loop should the bindings
    // ever form a cycle.
    while( current != null && visited.add( current ) ) {
      // The skip test runs at every level, the region itself included, and a skipped region stops
      // the search even when a region above it is tracked.
      if( shouldBeSkipped( current ) ) {
        return false;
      }
      if( getContainer().contains( current ) ) {
        // A region tracked itself always counts. A tracked container counts only when it passes
        // its regions on, e.g. s.a is tracked through a tracked s when
        // containsIncludingSubregions(s) holds.
        return current == region || containsIncludingSubregions( current );
      }
      // Without a simulation state no container is known, so only regions in the set itself count.
      SubRegionBinding binding = simulationState == null ? null : simulationState.getSubRegionBinding( current );
      current = binding == null ? null : binding.getContainingRegion();
    }
    return false;
  }

  /**
   * @return <code>true</code> when the region must not be seen as tracked through a containing
   *         region
   */
  protected boolean shouldBeSkipped( Region region ) {
    return false;
  }

  /**
   * @return <code>true</code> when the tracked region makes the regions it contains tracked too
   */
  protected boolean containsIncludingSubregions( Region region ) {
    return true;
  }

  @Override
  public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
    AbstractSubRegionsTrackedSet clone = (AbstractSubRegionsTrackedSet)super.deepClone( clones );
    // Rebinds the copy to the copy of the rule state when that state was cloned in the same pass;
    // otherwise the copy keeps the original state.
    Object clonedState = clones.get( _state );
    if( clonedState instanceof SimulationBasedRuleEnforcer.RuleState ) {
      clone._state = (SimulationBasedRuleEnforcer.RuleState)clonedState;
    }
    return clone;
  }
}
