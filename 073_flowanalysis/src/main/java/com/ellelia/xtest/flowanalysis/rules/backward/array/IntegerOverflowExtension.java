/*
 * Extends the backward tainted-data analysis to find integer overflow. Overflowed values are
 * tracked in a separate set alongside the rule state's default tracked set. The constructors build
 * a propagation guide that skips calls matched by the overflow-influence matcher.
 * IntegerOverflowPropagation then pushes each transition into both sets, keeping subregions out
 * wherever IntegerOverflowTrackedSet marks them excluded. The bound checker checks the lower bound
 * only when the rule state allows underflow and the upper bound only when it allows overflow.
 * Several methods cast the rule state to IntegerOverflowRuleState, so they require the enforcer to
 * supply that state type.
 */
package com.ellelia.xtest.flowanalysis.rules.backward.array;

import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.IValueTraverser;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.AbstractDependency;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.BackwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UPathElement;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.TrackedRegionsCollector;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.presentation.TwoPassesPresentationProvider;
import com.ellelia.xtest.flowanalysis.rules.security.AbstractPropagation;
import com.ellelia.xtest.flowanalysis.rules.security.BackwardPropagation;
import com.ellelia.xtest.flowanalysis.rules.security.ITaintedDataListener;
import com.ellelia.xtest.flowanalysis.rules.security.MethodPropagationGuide;
import com.ellelia.xtest.flowanalysis.rules.security.TaintedDataMatchersBundle;
import com.ellelia.xtest.flowanalysis.rules.security.TaintedDataPropagationFragments;
import com.ellelia.xtest.flowanalysis.rules.util.IntegerInterval;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.matchers.ITypeMatcher;

import java.util.Map;
import java.util.Set;

public class IntegerOverflowExtension extends TaintedDataExtension {

  public IntegerOverflowExtension( TaintedDataMatchersBundle matchers,
                                   AbstractMethodMatcher overflowInfluence) {
    // Without rule or tool ids, the rule id is empty and the tool id is -1.
    this(matchers, new MethodCallMatcher(overflowInfluence), "", -1);
  }

  public IntegerOverflowExtension( TaintedDataMatchersBundle matchers,
                                   AbstractMethodMatcher overflowInfluence,
                                   String idRule, int idTool) {
    this(matchers,
         new MethodCallMatcher( overflowInfluence ),
         idRule, idTool);
  }

  private IntegerOverflowExtension( TaintedDataMatchersBundle matchers,
                                    final IMethodCallMatcher overflowInfluence,
                                    String idRule, int idTool) {
    // The guide is anonymous so that it can capture overflowInfluence; matched calls are skipped,
    // and every other call falls through to the guide's default decision.
    super(matchers, new MethodPropagationGuide() {
        /**
         * Calls matched by the given matcher are skipped during propagation.
         */
        @Override
        protected boolean shouldBeSkipped0(MethodCallPathElement call, SimulationBasedRuleEnforcer.RuleState ruleState) {
          if (overflowInfluence.match( call.getMethodCall(),
                                      call.getTargetMethod(),
                                      ruleState.getSimulationState())) {
            return true;
          }

          return super.shouldBeSkipped0( call, ruleState );
        }
      }, idRule);
  }

  /**
   * Always shows all tracked regions.
   */
  @Override
  public boolean showAllTrackedRegions(boolean isInLoop) {
    return true;
  }

  @Override
  protected BackwardPropagation createBackwardPropagation(ITypeMatcher excludeType, ITypeMatcher excludedTypesMatcher) {
    return new IntegerOverflowPropagation(TaintedDataListener.INSTANCE, excludeType, ITypeMatcher.FALSE_MATCHER);
  }

  @Override
  protected boolean considerTypeBoundsDuringCheck(){
    return false;
  }

  @Override
  protected TrackedSet getIndexTrackedSet(Set<Region> regions,
                                          AbstractPropagation abstractPropagation,
                                          SimulationBasedRuleEnforcer.RuleState state) {
    // IntegerOverflowPropagation.propagateForward casts its TrackedSet argument to
    // IntegerOverflowTrackedSet to read subregion exclusions, and the sets created here are of
    // that type.
    return new IntegerOverflowTrackedSet(regions, abstractPropagation, state);
  }

  @Override
  protected TaintedIntervalOutOfBoundsChecker createTaintedIntervalChecker(IUnknownValuesInterval addressInterval,
                                                                           SimulationBasedRuleEnforcer.RuleState state,
                                                                           IntegerInterval typeInterval) {
    // Each bound is checked only when the rule state says that direction is possible. For example,
    // with only overflow possible, a tainted interval is tested against the type's upper bound
    // alone.
    return new TaintedIntervalOutOfBoundsChecker(addressInterval, typeInterval, state) {
      @Override
      protected boolean shouldCheckLowerBound() {
        return ((IntegerOverflowRuleEnforcer.IntegerOverflowRuleState)getState()).isUnderflowPossible();
      }

      @Override
      protected boolean shouldCheckUpperBound() {
        return ((IntegerOverflowRuleEnforcer.IntegerOverflowRuleState)getState()).isOverflowPossible();
      }
    };
  }

  @Override
  protected boolean shouldPropagateOnLoopCondition(SimulationBasedRuleEnforcer.RuleState ruleState) {
    // The cast requires an IntegerOverflowRuleState; IntegerOverflowPropagation delegates its own
    // loop-condition decision here as well.
    return ((IntegerOverflowRuleEnforcer.IntegerOverflowRuleState)ruleState).shouldPropagateOnLoopCondition();
  }

  @Override
  public IPresentationProvider createPresentationProvider(IViolation violation) {
    // Wraps a real-transition provider that runs in the backward direction, changing only how the
    // tracked variables of a point are looked up.
    return new TwoPassesPresentationProvider(new TaintedDataExtension.RealTransitionPresentationProvider(violation,
                                                                                                         BackwardSimulationDirection.INSTANCE)) {

      @Override
      protected String getPointTrackedVariables(Map<String, String> variables){
        String importantVars = super.getPointTrackedVariables(variables);

        if (importantVars == null){
          // nothing found by the default lookup: fall back to the important values
          importantVars = variables.get("Important values");
        }
        return importantVars;
      }
    };
  }

  @Override
  public void methodModelSimulation( MethodCallPathElement element, BoundsCheckingRuleEnforcer.BoundsCheckingRuleState ruleState ) {
    if (!UPathElement.isThrowingException( element )){
      // possible overflow is not propagated through calls that throw
      _propagationFragments.processParametersFragment( element, ruleState,
                                                       ((IntegerOverflowRuleEnforcer.IntegerOverflowRuleState)ruleState).getOverflowedTrackedSet(), _propagation );
    }

    // The overflowed set is updated from the call's parameters before the inherited simulation of
    // the call runs.
    super.methodModelSimulation( element, ruleState );
  }

  /**
   * Backward propagation that keeps the default and the overflowed tracked sets in step and
   * honours the subregion exclusions recorded by IntegerOverflowTrackedSet.
   */
  private class IntegerOverflowPropagation extends BackwardPropagation {

    public IntegerOverflowPropagation( ITaintedDataListener listener,
                                       ITypeMatcher excludeType,
                                       ITypeMatcher checkType ) {
      super( listener, excludeType, checkType );
    }

    /**
     * Propagates subregions only if the tracked set does not exclude them for the target
     * or, for modeled propagation, for the source.
     */
    @Override
    public boolean propagateForward( Region source,
                                     Region target,
                                     SimulationBasedRuleEnforcer.RuleState ruleState,
                                     TrackedSet data,
                                     PropagationGuide propagationGuide ) {

      // The cast requires data to be an IntegerOverflowTrackedSet.
      IntegerOverflowTrackedSet intOvflTdData = (IntegerOverflowTrackedSet)data;
      // Subregions start out allowed and are refused once any checked region is excluded. For
      // example, a target that was added without subregions makes the flag false even when the
      // source allows them.
      boolean acceptSubregions = true;

      if (intOvflTdData.getContainer().contains( target )) {
        acceptSubregions &= !intOvflTdData.areSubregionsExcluded( target );
      }

      // The source's exclusion matters only when the guide reports modeled propagation.
      if (propagationGuide.isModeled()){
        if (intOvflTdData.getContainer().contains( source )) {
          acceptSubregions &= !intOvflTdData.areSubregionsExcluded( source );
        }
      }

      return propagateForward( source, target, ruleState, data, acceptSubregions );
    }

    @Override
    public void propagate( Region source,
                           Region target,
                           SimulationBasedRuleEnforcer.RuleState ruleState ) {
      // an overflowed source is propagated explicitly into the overflow tracked set, without subregions
      if (((IntegerOverflowRuleEnforcer.IntegerOverflowRuleState)ruleState).getOverflowedTrackedSet().contains(source)){
        // Subregions are never carried into the overflowed set on this path.
        propagateForward( source, target, ruleState, ((IntegerOverflowRuleEnforcer.IntegerOverflowRuleState)ruleState).getOverflowedTrackedSet(), false );
      }

      // Runs after the overflow step, so the base propagation still happens for every source.
      super.propagate( source, target, ruleState );
    }

    @Override
    protected void propagate( AbstractDependency dependency,
                              final TrackedRegionsCollector targetsCollector,
                              final IValueTraverser lhsTraverser,
                              SimulationBasedRuleEnforcer.RuleState ruleState ) {
      final TrackedSet overflown = ((IntegerOverflowRuleEnforcer.IntegerOverflowRuleState)ruleState).getOverflowedTrackedSet();
      final TrackedSet normal    = ruleState.getDefaultTrackedSet();
      // Each transition of the dependency, over all right-hand values, goes to the default set;
      // the overflowed set is touched only once it holds something.
      targetsCollector.handleTransition( lhsTraverser,
                                         TrackedRegionsCollector.ALL_VALUES_TRAVERSER,
                                         dependency,
                                         new TrackedSet.ITransitionVisitor() {

        @Override
        public void visit( Region source, Region target ) {
          // Passing false keeps subregions out of both sets for these transitions.
          propagateForward( source, target, ruleState, normal, false );
          if (!overflown.isEmpty()){
            propagateForward( source, target, ruleState, overflown, false );
          }
        }

      } );
    }

    @Override
    protected boolean shouldPropagateOnLoopCondition( SimulationBasedRuleEnforcer.RuleState ruleState ) {
      return IntegerOverflowExtension.this.shouldPropagateOnLoopCondition( ruleState );
    }

    @Override
    protected TrackedRegionsCollector createTrackedRegionsCollector( SimulationBasedRuleEnforcer.RuleState ruleState,
                                                                     Region target ) {
      // Both sets are fetched once when the collector is created, so each transition it handles
      // writes to those two instances.
      final TrackedSet overflown = ((IntegerOverflowRuleEnforcer.IntegerOverflowRuleState)ruleState).getOverflowedTrackedSet();
      final TrackedSet normal    = ruleState.getDefaultTrackedSet();
      return new TrackedRegionsCollector( ruleState, target ) {
        /**
         * Copies each transition into both the default and the overflow tracked sets.
         */
        @Override
        public void handleTransition( IValueTraverser ltr, IValueTraverser rtr, IFact dependency ) {
          handleTransition( ltr, rtr, dependency, new TrackedSet.ITransitionVisitor() {
            @Override
            public void visit( Region source, Region target ) {
              normal.copyForward( source, target );
              overflown.copyForward( source, target );
            }
          } );
        }
      };
    }

  }

}
