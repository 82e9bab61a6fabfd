/*
 * Tracks tainted data between symbolic regions during simulation and reports when taint reaches a
 * region whose type the tainted-types matcher links to a cause message. Region, value and
 * dependency copies enter through the propagate overloads. Region copies end in propagateForward.
 * Inside loops it widens an array-element target to its containing array, then
 * propagateForwardSimple or the subregion-aware variant records the target in a TrackedSet. Each
 * successful addition, and each scalar copy, calls a checkForTaintedType overload, which passes a
 * non-null cause message to the shared listener. Subclasses choose the direction and the reported
 * region through the abstract members.
 */
package com.ellelia.xtest.flowanalysis.rules.security;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.IValueTraverser;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.AbstractDependency;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.Formula;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ArrayElementBinding;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.xtest.flowanalysis.rules.TrackedRegionsCollector;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.matchers.ExcludedTypesRegionMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.IRegionMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.UTypeMatcher;
import com.ellelia.xtest.flowanalysis.rules.util.UTracked;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.matchers.ITypeMatcher;

import java.util.Collection;
import java.util.Set;

/**
 * Subclasses supply dependency handling and the reporting side; the four fields below are set once
 * in the constructor and shared by every propagation path.
 */
public abstract class AbstractPropagation {

  /**
   * Decides whether a region may receive tracking at all; both forward-propagation methods test it
   * before touching the tracked set.
   */
  private final IRegionMatcher                _targetRegionMatcher;
  /**
   * A non-null associated object for a type both marks that type as tainted and is cast to the
   * String message handed to the listener.
   */
  private final ITypeMatcher                  _taintedTypesMatcher;
  /**
   * Outside loops, both source and target must match this before tracking is copied; inside a loop
   * the check is skipped.
   */
  private final IRegionMatcher                _excludedRegionsMatcher;
  /**
   * Sole receiver of reports: the last checkForTaintedType overload is the only caller of
   * taintedRegionFound here.
   */
  private final ITaintedDataListener          _taintedDataListener;
  
  protected AbstractPropagation( 
      ITaintedDataListener taintedDataListener,
      IRegionMatcher targetRegionMatcher, 
      ITypeMatcher taintedTypesMatcher,
      ITypeMatcher excludedTypesMatcher
  ) {
    _taintedDataListener = taintedDataListener;
    _targetRegionMatcher = targetRegionMatcher;
    _taintedTypesMatcher = taintedTypesMatcher;
    _excludedRegionsMatcher = new ExcludedTypesRegionMatcher( excludedTypesMatcher, false );
  }
  
  public final ITaintedDataListener getListener() {
    return _taintedDataListener;
  }
  
  /**
   * Handles scalar-to-scalar copies only; any other region kind is ignored. The target's type is
   * the benign candidate, so nothing is reported when the target type is itself matched as
   * tainted.
   */
  public void propagate( Region source, Region target, RuleState ruleState ) {

    if( !( source instanceof ScalarRegion ) || !( target instanceof ScalarRegion ) ) {
      return;
    }

    IModelGeneralType benignTypeCandidate = ((ScalarRegion)target).getType();
    // With reportTaintedTypeRegion true the source region is reported, otherwise the target; the
    // type tested is the source's in both cases.
    Region taintedRegion = reportTaintedTypeRegion() ? source : target;
    IModelGeneralType taintedTypeCandidate = ((ScalarRegion)source).getType();
    checkPropagationFromTaintedType( taintedTypeCandidate, benignTypeCandidate, taintedRegion,
        ruleState );    
  }
  
  /**
   * Same check for a typed value flowing into a scalar region; the target region is reported
   * whatever reportTaintedTypeRegion returns.
   */
  public final void propagate( Value source, Region target, RuleState ruleState ) {
    
    if( !( source instanceof ITyped ) || !( target instanceof ScalarRegion ) ) {
      return;
    }
    
    checkPropagationFromTaintedType( ((ITyped)source).getType(), ((ScalarRegion)target).getType(),
        target, ruleState );
  }
  
  /**
   * Implemented by subclasses to walk the dependency with the given left-hand-side traverser and
   * feed the regions found into a collector bound to the target region.
   */
  protected abstract void propagate( AbstractDependency source, 
      TrackedRegionsCollector targetsCollector, 
      IValueTraverser lhsTraverser,
      RuleState ruleState );
  
  /**
   * Dependencies that are not equality or inequality formulas take the fact-LHS traverser.
   * Equality and inequality formulas propagate only when they are binary expression facts
   * evaluated under a loop-condition flag; otherwise nothing happens.
   */
  public final void propagate( AbstractDependency source, Region target, RuleState ruleState ) {

    if( shouldUseRegularPropagation( source ) ) {
      TrackedRegionsCollector targetsCollector = 
          new TrackedRegionsCollector( ruleState, target );

      propagate( source, targetsCollector, new TrackedRegionsCollector.FactLhsTraverser(), ruleState );
    }
    else {
      long flags = ruleState.getPath().getSimulationContext().getLoopFlags();
      boolean inLoop = (flags & UCfeFlags.LOOP_CONDITION) != 0L;
      
      if( (source instanceof BinaryExpressionFact) && inLoop ) {

        TrackedRegionsCollector targetsCollector = new TrackedRegionsCollector( ruleState, target  );
        // When shouldPropagateOnLoopCondition is true, every value of the comparison is traversed
        // rather than only its left-hand side.
        IValueTraverser lhsTraverser = shouldPropagateOnLoopCondition( ruleState ) 
            ? TrackedRegionsCollector.ALL_VALUES_TRAVERSER : new TrackedRegionsCollector.FactLhsTraverser();

        propagate( source, targetsCollector, lhsTraverser, ruleState );
      }
    }
  }
  
  /**
   * True makes propagate(Region, Region, RuleState) report the source region instead of the
   * target.
   */
  protected abstract boolean reportTaintedTypeRegion();
  
  /**
   * Each source is first mapped through UTracked to its tracked modifiable region, and null
   * results are skipped. The loop stops after the first source that reaches at least one target.
   * Example: for sources [a, b, c], where a maps to null and b succeeds, c is never examined.
   */
  public void propagate( Collection<Region> sourceRegions, Collection<Region> targetRegions, 
      RuleState ruleState, TrackedSet trackedSet, PropagationGuide guide )
  {
    for( Region region : sourceRegions ) {
      region = UTracked.getTrackedModifiableRegion( ruleState, trackedSet, 
          ruleState.getSimulationContext(), region );
      
      if( region == null ) {
        continue;
      }
      
      if( propagateForward( region, targetRegions, ruleState, trackedSet, guide ) ) {
        break;
      }
    }
  }
  
  /**
   * Only code within AbstractPropagation can subclass this because of the private constructor; the
   * two constants below are its instances here.
   */
  public static abstract class PropagationGuide {
    private PropagationGuide() {
    }
    public abstract boolean isModeled();
  };

  public static final PropagationGuide MODELED_PROPAGATION = new PropagationGuide() {
    @Override
    public boolean isModeled() {
      return true;
    }
  };

  public static final PropagationGuide NON_MODELED_PROPAGATION = new PropagationGuide() {
    @Override
    public boolean isModeled() {
      return false;
    }
  };
  
  /**
   * Overridable hook; this base version drops the guide and uses the loop-aware forward
   * propagation.
   */
  public boolean propagateForward( Region source, Region target, RuleState ruleState, 
      TrackedSet trackedSet, PropagationGuide guide )
  {
    return propagateForward( source, target, ruleState, trackedSet );
  }
  
  /**
   * Uses |= rather than ||, so every target is visited even after one succeeds. The result is true
   * if any target received tracking and false for an empty collection.
   */
  protected final boolean propagateForward( Region source, Collection<Region> targetRegions, 
      RuleState ruleState, TrackedSet trackedSet, PropagationGuide guide ) 
  {
    boolean result = false;
    
    for( Region element : targetRegions ) {
      result |= propagateForward( source, element, ruleState, trackedSet, guide );
    }
    
    return result;
  }
  
  /**
   * Inside a loop, an array-element target is replaced by its containing array unless every source
   * binding is an array element of that same array. Example: copying a tracked scalar into a[i]
   * tracks all of a, because the source has no bindings; copying a[j] into a[i], both bound as
   * elements of a, keeps the element target. The first widening found returns at once, and the
   * recursion repeats the check on the containing region.
   */
  protected final boolean propagateForward( final Region source, final Region target, 
      final RuleState ruleState, final TrackedSet trackedSet )
  {    
    if( UControlFlowElement.isInsideLoop( ruleState.getPath().getSimulationContext()
        .getLoopFlags() ) ) 
    {
      AbstractSimulationState simulationState = ruleState.getSimulationState();
      
      for( SubRegionBinding targetBinding : simulationState.getSubRegionBindings( target ) ) {
        if( targetBinding instanceof ArrayElementBinding ) {
          
          Set<SubRegionBinding> sourceBindings = simulationState.getSubRegionBindings( source );
          
          if( sourceBindings.size() == 0 || 
            sourceBindings.stream().anyMatch( sourceBinding -> 
                !( sourceBinding instanceof ArrayElementBinding ) || 
                targetBinding.getContainingRegion() != sourceBinding.getContainingRegion() ) ) 
          {
            return propagateForward( source, targetBinding.getContainingRegion(), ruleState, 
                trackedSet );    
          }
        }
      }
    }
    return propagateForwardSimple( source, target, ruleState, trackedSet );
  }
  
  /**
   * Same as {@link #propagateForward(Region, Region, RuleState, TrackedSet)}, but the sub-regions
   * of the target are tracked with it only when <code>acceptSubregions</code> is set.
   */
  protected final boolean propagateForward( Region source, Region target, RuleState ruleState,
      TrackedSet trackedSet, boolean acceptSubregions )
  {
    if( UControlFlowElement.isInsideLoop( ruleState.getPath().getSimulationContext().getLoopFlags() ) ) {
      AbstractSimulationState simulationState = ruleState.getSimulationState();
      for( SubRegionBinding targetBinding : simulationState.getSubRegionBindings( target ) ) {
        if( targetBinding instanceof ArrayElementBinding ) {
          Set<SubRegionBinding> sourceBindings = simulationState.getSubRegionBindings( source );
          if( sourceBindings.size() == 0 ||
            sourceBindings.stream().anyMatch( sourceBinding ->
                !( sourceBinding instanceof ArrayElementBinding ) ||
                targetBinding.getContainingRegion() != sourceBinding.getContainingRegion() ) )
          {
            return propagateForward( source, targetBinding.getContainingRegion(), ruleState, trackedSet,
                acceptSubregions );
          }
        }
      }
    }
    // After the same widening, the matcher test equals propagateForwardSimple's. The tracked set
    // is updated through add and trackingCopied instead of copyForward.
    final ISimulationContext context = ruleState.getSimulationContext();
    if( _targetRegionMatcher.match( target, context )
        && ( UControlFlowElement.isInsideLoop( context.getLoopFlags() )
            || _excludedRegionsMatcher.match( source, context )
            && _excludedRegionsMatcher.match( target, context ) ) ) {
      // trackingCopied runs whenever the matchers pass, even if the target was already tracked;
      // only a new addition reports and returns true.
      boolean bAdded = trackedSet.add( target, acceptSubregions );
      trackedSet.trackingCopied( source, target );
      if( bAdded ) {
        checkForTaintedType( target, ruleState );
        return true;
      }
    }
    return false;
  }

  /**
   * Short-circuit evaluation means copyForward runs only after the matcher tests pass, and its
   * true result triggers the tainted-type check on the target. Example: outside a loop, with a
   * matching target but a source rejected by the excluded-regions matcher, this returns false
   * without touching the tracked set.
   */
  public final boolean propagateForwardSimple( Region source, Region target,
      RuleState ruleState, TrackedSet trackedSet )
  {
    final ISimulationContext context = ruleState.getSimulationContext();
    
    if( _targetRegionMatcher.match( target, context )
        && ( UControlFlowElement.isInsideLoop( context.getLoopFlags() ) 
            || _excludedRegionsMatcher.match( source, context ) 
            && _excludedRegionsMatcher.match( target, context ) )
        && trackedSet.copyForward( source, target ) ) {
      checkForTaintedType( target, ruleState );
      return true;
    }
    
    return false;
  }
  
  /**
   * Default for loop-condition comparisons: only the left-hand side is traversed; subclasses
   * return true to traverse all values.
   */
  protected boolean shouldPropagateOnLoopCondition( RuleState ruleState ) {
    return false;
  }

  protected TrackedRegionsCollector createTrackedRegionsCollector( RuleState ruleState, Region target )
  {
    return new TrackedRegionsCollector( ruleState, target );
  }
  
  /**
   * Non-formula dependencies count as regular; a formula counts as regular for any operator except
   * equality and inequality.
   */
  private static boolean shouldUseRegularPropagation( AbstractDependency source ) {
    if( !( source instanceof Formula ) ) {
      return true;
    }
    Operator op = ((Formula)source).getOperator();
    return !UOperator.isInequalityOperator( op ) && !UOperator.isEqualityOperator( op );
  }
  
  /**
   * Reports only when the benign candidate type has no associated object in the tainted-types
   * matcher; only then is the tainted candidate's cause message looked up.
   */
  private void checkPropagationFromTaintedType( IModelGeneralType taintedTypeCandidate,
      IModelGeneralType benignTypeCandidate, Region taintedRegion, RuleState ruleState ) 
  {
    if( UTypeMatcher.getAssociatedObjectForTypeOrElement( _taintedTypesMatcher, benignTypeCandidate ) == null ) 
    {
      checkForTaintedType( taintedTypeCandidate, ruleState, taintedRegion );
    }
  }
  
  private void checkForTaintedType( IModelGeneralType taintedTypeCandidate, 
      RuleState ruleState, Region targetRegion ) 
  {
    String causeMessage = (String)UTypeMatcher.getAssociatedObjectForTypeOrElement(
        _taintedTypesMatcher, taintedTypeCandidate );
    checkForTaintedType( causeMessage, ruleState, targetRegion );
  }
  
  /**
   * Used after a region becomes tracked: the cause message comes from the region's own type, and
   * the region itself is reported.
   */
  private void checkForTaintedType( Region regionOfTaintedTypeCandidate, RuleState ruleState ) 
  {
    String causeMessage = (String)UTypeMatcher.getRegionTypeAssociatedObject( _taintedTypesMatcher, 
        regionOfTaintedTypeCandidate, true );
    checkForTaintedType( causeMessage, ruleState, regionOfTaintedTypeCandidate );
  }
  
  /**
   * A null message means the type is not tainted, so nothing reaches the listener.
   */
  private void checkForTaintedType( String causeMessage, RuleState ruleState, 
      Region targetRegion )
  {
    if( causeMessage != null ) {
      getListener().taintedRegionFound( targetRegion, causeMessage, ruleState );
    }
  }
}
