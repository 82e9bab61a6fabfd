package com.ellelia.xtest.flowanalysis.rules.security;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.IValueTraverser;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.AbstractDependency;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.xtest.flowanalysis.rules.TrackedRegionsCollector;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.matchers.IRegionMatcher;
import com.ellelia.xtest.language.api.matchers.ITypeMatcher;

/**
 * Propagates taint in the simulation direction, from the source of an assignment to its target.
 * A tainted type is reported on the target region.
 */
public class ForwardPropagation extends AbstractPropagation {

  public ForwardPropagation( ITaintedDataListener taintedDataListener,
                             IRegionMatcher targetRegionMatcher,
                             ITypeMatcher taintedTypesMatcher,
                             ITypeMatcher excludedTypesMatcher )
  {
    super( taintedDataListener, targetRegionMatcher, taintedTypesMatcher, excludedTypesMatcher );
  }

  /**
   * Each transition from a tracked region referred to by the assigned value to a region referring
   * to the left-hand side goes to propagateForward, always with the rule state's default tracked
   * set.
   */
  @Override
  protected void propagate( AbstractDependency source,
      TrackedRegionsCollector targetsCollector,
      IValueTraverser lhsTraverser,
      final RuleState ruleState )
  {
    // A tracked region referred to by any value of the fact taints the regions referring to the
    // fact's left-hand side.
    targetsCollector.handleTransition( TrackedRegionsCollector.ALL_VALUES_TRAVERSER,
        lhsTraverser, source,
        new TrackedSet.ITransitionVisitor()
    {
      @Override
      public void visit( Region sourceRegion, Region targetRegion ) {
        // ruleState is declared final so this anonymous visitor can read it.
        propagateForward( sourceRegion, targetRegion, ruleState,
            ruleState.getDefaultTrackedSet() );
      }
    } );
  }

  /**
   * Final, so subclasses cannot move the report from the target region to the source one.
   */
  @Override
  protected final boolean reportTaintedTypeRegion() {
    // The region receiving the data is reported.
    return false;
  }
}
