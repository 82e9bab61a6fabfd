/*
 * Runs taint propagation in reverse: when data flows from a source into a target that is already
 * tracked, the source becomes tracked. Each overload swaps the roles before calling the forward
 * machinery of AbstractPropagation, and type reports name the end that was tracked first.
 */
package com.ellelia.xtest.flowanalysis.rules.security;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.IValueTraverser;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.AbstractDependency;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.xtest.flowanalysis.rules.TrackedRegionsCollector;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.matchers.CompositeAndRegionMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.IRegionMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.NonNullRegionMatcher;
import com.ellelia.xtest.language.api.matchers.ITypeMatcher;

import java.util.Collection;

public class BackwardPropagation extends AbstractPropagation {

  protected BackwardPropagation( ITaintedDataListener taintedDataListener,
                                 ITypeMatcher taintedTypesMatcher,
                                 ITypeMatcher excludedTypesMatcher )
  {
    // Target regions must be non-null and, when scalar, must not have the dialect's primitive
    // boolean type; non-scalar regions pass the second check unconditionally.
    super( taintedDataListener,
        new CompositeAndRegionMatcher( new IRegionMatcher[]{ NonNullRegionMatcher.INSTANCE,
            new IRegionMatcher() {
              @Override
              public boolean match( Region region, ISimulationContext context ) {
                if( region instanceof ScalarRegion ) {
                  ScalarRegion scalar = (ScalarRegion)region;
                  return !scalar.getType().equals(
                      scalar.getType().getLanguageDialect().getPrimitiveBoolean() );
                }
                return true;
              }
            }
        } ),
        taintedTypesMatcher, excludedTypesMatcher );
  }

  @Override
  public void propagate( Region source, Region target, RuleState ruleState ) {
    // Propagation happens only from a tracked target back to its source. The type check then runs
    // with the arguments swapped, so target is treated as the source type.
    if( ruleState.getDefaultTrackedSet().contains( target ) &&
        propagateForward( target, source, ruleState, ruleState.getDefaultTrackedSet() ) ) 
    {
      super.propagate( target, source, ruleState );
    }    
  }
  
  @Override
  protected void propagate( AbstractDependency source, 
      TrackedRegionsCollector targetsCollector, 
      IValueTraverser lhsTraverser,
      final RuleState ruleState )
  {
    // The collector pairs regions from the dependency's left-hand side, chosen by lhsTraverser,
    // with regions from all of its values. Each pair is propagated into the default tracked set,
    // and the boolean result is not used.
    targetsCollector.handleTransition( lhsTraverser, 
        TrackedRegionsCollector.ALL_VALUES_TRAVERSER, source, 
        new TrackedSet.ITransitionVisitor()
    {
      @Override
      public void visit( Region sourceRegion, Region targetRegion ) {
        propagateForward( sourceRegion, targetRegion, ruleState, 
            ruleState.getDefaultTrackedSet() );
      }
    } );
  }
  
  @Override
  public void propagate( Collection<Region> sourceRegions, Collection<Region> targetRegions,
      RuleState ruleState, TrackedSet trackedSet, PropagationGuide guide )
  {
    // Swapping the collections makes the targets supply tracking and the sources receive it.
    super.propagate( targetRegions, sourceRegions, ruleState, trackedSet, guide );
  }
  
  /**
   * Because the roles are swapped before the call, propagate(Region, Region, RuleState) ends up
   * reporting the region that was already tracked.
   */
  @Override
  protected final boolean reportTaintedTypeRegion() {
    return true;
  }
}
