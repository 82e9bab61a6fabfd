/*
 * Helpers that let simulation-based rules maintain TrackedSets of regions. Regions are added only
 * if a region matcher accepts them, and are then handed to the rule listener. Removal either drops
 * every region referring to a reference's current value or only the reference's target. Queries
 * test membership, reachability in the current simulation state, and whether a region or its
 * modifiable counterpart is tracked. The RuleState argument supplies the simulation context and
 * state, the rule listener and the default tracked set that these calls share.
 */
package com.ellelia.xtest.flowanalysis.rules.util;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationContextAdapter;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.rules.IRuleListenerProvider;
import com.ellelia.xtest.flowanalysis.rules.ReachabilityChecker;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.matchers.AffectedValuesWithSubregionsTraverser;
import com.ellelia.xtest.flowanalysis.rules.matchers.ExpressionValueRegionsCollector;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.IRegionMatcher;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;

import java.util.Collection;
import java.util.Collections;

public final class UTracked
{
  
  /**
   * Static helpers only; no instances.
   */
  private UTracked()
  {
  }

  /**
   * @param matcher accepts regions that are added to the tracked ones
   */
  public static boolean trackReference( SimulationBasedRuleEnforcer.RuleState ruleState, ILValue lValue, IRegionMatcher matcher )
  {
    // The region denoting the reference held by the lvalue is resolved in the rule's simulation
    // context, then goes through the same matcher check as addTracked.
    Region referenceRegion = USimulationState.getReferenceRegion( lValue, ruleState.getSimulationContext() );
    return addTracked( ruleState, referenceRegion, matcher );
  }

  /**
   * @param matcher accepts regions that are added to the tracked ones
   */
  public static boolean addTracked( SimulationBasedRuleEnforcer.RuleState ruleState, Region addingRegion, IRegionMatcher matcher )
  {
    // If the matcher rejects the region, false is returned without contacting the listener;
    // otherwise the listener's own result is passed through.
    if( matcher.match( addingRegion, ruleState.getSimulationContext() ) ) {
      return ruleState.getRuleListener().addTracked( addingRegion );
    }
    return false;
  }

  /**
   * Removes all regions referring to the values of the given references from the given TrackedSet.
   */
  public static void removeAllReferences( TrackedSet trackedSet, Collection<Region> referenceRegions, AbstractSimulationState simulationState )
  {
    for( Region referenceRegion : referenceRegions ) {
      // For each reference, every region that refers to the reference's current value is removed,
      // so aliases of the same value are dropped as well.
      trackedSet.removeAll( simulationState.getReferringRegions( simulationState.getValue( referenceRegion ) ) );
    }
  }

  /**
   * Removes the targets of the given references from the given TrackedSet.
   */
  public static void removeAllReferenceTargets( TrackedSet trackedSet, Collection<Region> referenceRegions, AbstractSimulationState simulationState )
  {
    for( Region referenceRegion : referenceRegions ) {
      Value referenceValue = simulationState.getValue( referenceRegion );
      // A reference region without a value in the simulation state is skipped.
      if( referenceValue != null ) {
        trackedSet.remove( simulationState.getReferenceTarget( referenceValue ) );
      }
    }
  }
  
  /**
   * Checks if the region of the given lvalue is in the default TrackedSet.
   */
  public static boolean containsTracked( ILValue lValue, SimulationBasedRuleEnforcer.RuleState ruleState )
  {
    Region lRegion = USimulationStateReading.getRegion( ruleState.getSimulationState(), lValue );
    // An lvalue whose region cannot be resolved is treated as untracked.
    return (lRegion != null) ? ruleState.getDefaultTrackedSet().contains( lRegion ) : false;
  }

  public static Region getTrackedModifiableRegion( final IRuleListenerProvider ruleListenerProvider,
                                                   final TrackedSet trackedSet,
                                                   ISimulationContext simulationContext,
                                                   Region region )
  {
    // The region itself is tried first. Otherwise it is mapped by getModifiableRegion: a primitive
    // scalar maps to null and yields null here, while a scalar of an unmodifiable type is replaced
    // by its reference target and that target is checked instead.
    if( trackedSet.contains( region ) ) {
      return region;
    }
    region = getModifiableRegion( region, ruleListenerProvider, simulationContext );
    if( (region != null) && trackedSet.contains( region ) ) {
      return region;
    }
    return null;
  }

  public static void removeInitializedRegions( IPathElement pathElement,
                                               SimulationBasedRuleEnforcer.RuleState ruleState,
                                               IMethodCallMatcher<? extends IMethodDescriptor> methodCallMatcher )
  {
    // Only method entries are handled. The cast below requires that such an element is also a
    // MethodCallPathElement.
    if( !(pathElement instanceof MethodEntering) ) {
      return;
    }

    ExpressionValueRegionsCollector regionsCollector = new ExpressionValueRegionsCollector();
    // Collects the regions of parameters and this that the matcher selects for the entered method,
    // and removes them from the default tracked set.
    AffectedValuesWithSubregionsTraverser.getParametersThisNoArrayRecursiveTraverser()
        .visitAffectedValues( methodCallMatcher, regionsCollector, (MethodCallPathElement)pathElement, ruleState.getSimulationContext(), true );
    ruleState.getDefaultTrackedSet().removeAll( regionsCollector.getVisitedRegions() );
  }

  public static boolean isSomeOfTheRegionsTracked( TrackedSet trackedSet, Collection<Region> regions )
  {
    // An empty collection gives false; the loop stops at the first tracked region.
    for( Region region : regions ) {
      if( trackedSet.contains( region ) ) {
        return true;
      }
    }
    return false;
  }

  public static boolean isTrackedReachable( Region trackedRegion, TrackedSet trackedSet, SimulationBasedRuleEnforcer.RuleState ruleState )
  {
    // The checker is seeded with just the one region and evaluated against the whole tracked set
    // in the rule's current simulation state.
    ReachabilityChecker reachabilityChecker = new ReachabilityChecker( ruleState.getSimulationState(), Collections.singleton( trackedRegion ) );
    return reachabilityChecker.isReachable( trackedSet );
  }

  public static boolean containsOnly( Region region, TrackedSet trackedSet )
  {
    // True only if the region is tracked and the snapshot holds at most one entry; a snapshot of
    // two regions gives false even when the region is in the set.
    return trackedSet.contains( region ) && trackedSet.getSnapshotSet().size() <= 1;
  }

  /**
   * Returns <code>null</code> for a primitive scalar region, the reference target for a scalar region
   * of an unmodifiable type, and the given region otherwise.
   */
  public static Region getModifiableRegion( Region region, final IRuleListenerProvider provider, ISimulationContext simulationContext )
  {
    // Only scalar regions are mapped; every other kind of region is returned as is.
    if( region instanceof ScalarRegion ) {
      ScalarRegion scalarRegion = (ScalarRegion)region;
      IModelGeneralType regionType = scalarRegion.getType();
      if( regionType.isPrimitive() ) {
        return null;
      }
      else if( UPathElement.isUnmodifiable( regionType ) ) {
        return USimulationState.getReferenceTargetIfCan( scalarRegion,
                                                         new SimulationContextAdapter( simulationContext ) {
                                                           @Override
                                                           public ISimulationListener getListener()
                                                           {
                                                             return provider.getRuleListener();
                                                           }
                                                         } );
      }
    }
    return region;
  }

}
