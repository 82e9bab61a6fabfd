/*
 * Holds the regions tracked by the integer overflow analysis and remembers which of them were
 * added without their subregions. add records or clears that exclusion according to its
 * includeSubregions argument and refuses non-fake boolean scalars. remove forgets the exclusion,
 * and deepClone copies it along with the rest of the set. IntegerOverflowExtension's propagation
 * reads the exclusions through areSubregionsExcluded to decide whether subregions may follow a
 * region.
 */
package com.ellelia.xtest.flowanalysis.rules.backward.array;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.FakeRegionsFactory;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.rules.BackwardSimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ReferredRegionsTrackedSet;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.security.AbstractPropagation;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

final class IntegerOverflowTrackedSet extends ReferredRegionsTrackedSet {

  /**
   * Regions that were added without their subregions.
   */
  private Collection<Region> _excludeSubregions = new LinkedHashSet<Region>();

  IntegerOverflowTrackedSet(Set<Region> initialSet, AbstractPropagation prop, SimulationBasedRuleEnforcer.RuleState ruleState){
    super(initialSet, prop, ruleState);
  }

  /**
   * @return true IFF there are no subregions of the given region should be taken into account
   */
  protected boolean areSubregionsExcluded(Region region){
    return _excludeSubregions.contains( region );
  }

  @Override
  public IDeepCloneable deepClone( IdentityHashMap map ) throws CloneNotSupportedException {
    IntegerOverflowTrackedSet clone = (IntegerOverflowTrackedSet)super.deepClone( map );
    // The clone gets its own collection, filled by UDeepCloning.copyValues with the identity map
    // used for the superclass clone, so the two sets never share exclusion state. The clone's
    // collection is a HashSet, so insertion order is not kept.
    clone._excludeSubregions = new HashSet<Region>( _excludeSubregions.size() );
    UDeepCloning.copyValues( map, _excludeSubregions, clone._excludeSubregions );
    return clone;
  }

  @Override
  public boolean remove(Region region){
    // Dropping the exclusion as well means a later add of the same region starts without one.
    _excludeSubregions.remove(region);
    return super.remove(region);
  }

  @Override
  public boolean add(Region region, boolean includeSubregions) {
    // boolean regions that are not fake are not tracked
    if (region instanceof ScalarRegion ){
      ScalarRegion scalar = (ScalarRegion)region;
      IModelGeneralType type = scalar.getType();
      // A scalar counts as boolean when its type equals the primitive boolean of the type's own
      // language dialect.
      if (type.equals(type.getLanguageDialect().getPrimitiveBoolean()) && !FakeRegionsFactory.isFake( region )){
        return false;
      }
    }

    boolean result = super.add( region, includeSubregions );

    // Re-adding an excluded region with subregions returns true even when super.add changed
    // nothing, because lifting the exclusion counts as a change. Adding without subregions records
    // an exclusion only when super.add reports a change.
    if (includeSubregions){
      result |= _excludeSubregions.remove( region );
    } else if (result){
      _excludeSubregions.add( region );
    }

    return result;
  }

  /**
   * @return false if subregions of the given region are excluded; otherwise true unless the value of the
   * tracked region equals the given region's value
   */
  @Override
  protected boolean containsIncludingSubregions(Region region) {

    if (_excludeSubregions.contains( region )){
      return false;
    }

    AbstractSimulationState simulationState = getSimulationState();
    // The cast requires the rule state to be a BackwardRuleState; the value of its tracked region
    // is compared with the value of the given region.
    Value trackedValue = simulationState.getValue(((BackwardSimulationBasedRuleEnforcer.BackwardRuleState)getState()).getTrackedRegion());
    if (trackedValue != null) {
      return !trackedValue.equals( simulationState.getValue( region ) );
    }

    // With no known value for the tracked region, the region counts as included.
    return true;
  }

  @Override
  protected void regionRemoved( Region r ) {}

}
