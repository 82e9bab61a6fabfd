/*
 * Default bounds-checking extension that leaves the rule's behaviour unchanged: the simulation,
 * assignment, copy and fact hooks do nothing, its state is the shared empty state, and it gives no
 * tracked region id. What it does supply is the interval-based out-of-bounds checker, a tracked
 * set built straight from the index regions, the choice between the size-known and index-defined
 * cause messages, and the default presentation provider. The constructor is private, so INSTANCE
 * is its only object.
 */
package com.ellelia.xtest.flowanalysis.rules.backward.array;

import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.AbstractDependency;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;

import java.util.Set;

public final class EmptyBoundsCheckingExtension implements IBoundsCheckingRuleExtension
{
  /**
   * The class keeps no fields, so the single shared instance can serve every rule run.
   */
  private EmptyBoundsCheckingExtension()
  {
  }

  @Override
  public IBoundsCheckingRuleExtension.IStateExtension createState()
  {
    return IBoundsCheckingRuleExtension.EMPTY_STATE_EXTENSION;
  }
  
  @Override
  public void postSimulation( IPathElement pathElement, BoundsCheckingRuleEnforcer.BoundsCheckingRuleState ruleState )
  {
  }

  @Override
  public void preSimulation( IPathElement pathElement, BoundsCheckingRuleEnforcer.BoundsCheckingRuleState ruleState )
  {
  }

  @Override
  public void methodModelSimulation( MethodCallPathElement pathElement, BoundsCheckingRuleEnforcer.BoundsCheckingRuleState ruleState )
  {
  }

  @Override
  public void regionAssignment( Region rightHandSideRegion, Value leftHandSideValue, BoundsCheckingRuleEnforcer.BoundsCheckingRuleState ruleState )
  {
  }
  
  @Override
  public void regionCopy( Region sourceRegion, Region targetRegion, SimulationBasedRuleEnforcer.RuleState ruleState )
  {
  }
  
  @Override
  public TrackedSet getIndexTrackedSet( Set<Region> sourceIndexRegions, SimulationBasedRuleEnforcer.RuleState ruleState )
  {
    // No regions are added or filtered: the tracked set starts from exactly the index regions
    // passed in.
    return new TrackedSet( sourceIndexRegions );
  }

  /**
   * Returns the default IOutOfBoundsChecker used by this rule: the IntervalOutOfBoundsChecker
   */
  @Override
  public AbstractOutOfBoundsChecker createOutOfBoundsChecker( IUnknownValuesInterval arraySize, 
                                                              BoundsCheckingRuleEnforcer.BoundsCheckingRuleState ruleState )
  {
    // The checker clips intervals with the index type interval held by the rule state, so indexes
    // are judged within the range their type can hold.
    return new IntervalOutOfBoundsChecker( arraySize, ruleState.getIndexTypeInterval() );
  }

  @Override
  public String getCauseMessage( BoundsCheckingRuleEnforcer.BoundsCheckingRuleState ruleState,
                                 BoundsCheckingRuleEnforcer ruleEnforcer )
  {
    // When the state says the allowed index span becomes known at this point, the cause points at
    // the array size; otherwise it points at where the index was defined.
    if( ruleState.isAllowedIndexSpanGetsKnownHere() ) {
      return ruleEnforcer.getArraySizeKnownMessage();
    } else {
      return ruleEnforcer.getIndexDefinedMessage();
    }
  }

  @Override
  public void formulaFactFound( Region dependantRegion, AbstractDependency dependency, 
                                BoundsCheckingRuleEnforcer.BoundsCheckingRuleState ruleState )
  {
    // no action
  }

  @Override
  public boolean showAllTrackedRegions(boolean insideLoop)
  {
    // All tracked regions are shown only inside loops; outside a loop this returns false.
    return insideLoop;
  }

  @Override
  public boolean shouldStopSearching( BoundsCheckingRuleEnforcer.BoundsCheckingRuleState ruleState )
  {
    // Never asks the search to stop early, so the rule alone decides when it ends.
    return false;
  }

  public static final IBoundsCheckingRuleExtension INSTANCE = new EmptyBoundsCheckingExtension();

  @Override
  public String getPointMessage( BoundsCheckingRuleEnforcer.BoundsCheckingRuleState ruleState,
                                 BoundsCheckingRuleEnforcer ruleEnforcer )
  {
    return ruleEnforcer.getDefaultViolationPointMessage();
  }
  
  @Override
  public IPresentationProvider createPresentationProvider(IViolation violation)
  {
    return new BoundsCheckingRuleEnforcer.BoundsCheckingPresentationProvider(new BoundsCheckingInfoBuilder(violation));
  }

  @Override
  public String getTrackedRegionId()
  {
    // Null means this extension adds no tracked region id.
    return null;
  }
}
