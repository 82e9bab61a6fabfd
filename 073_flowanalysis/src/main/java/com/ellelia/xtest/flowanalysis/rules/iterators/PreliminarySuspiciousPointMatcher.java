/*
 * Picks the first point that starts iterator tracking for the enclosing rule. Four matchers are
 * tried in a fixed order on each method entry, and the first one that reports a region wins. That
 * region goes into the collections tracked set together with an error message index, and a
 * detector supplied by the subclass is returned. Subclasses decide which tracked set is used and
 * which detectors continue the analysis.
 */
package com.ellelia.xtest.flowanalysis.rules.iterators;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.rules.RuleListener;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.forward.SuspiciousMethodMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.ExpressionValueRegionsCollector;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;

public abstract class PreliminarySuspiciousPointMatcher extends SuspiciousMethodMatcher {

  protected final IMethodCallMatcher<ModelMethodDescriptor> _iteratorGetterMatcher;
  protected final IMethodCallMatcher<ModelMethodDescriptor> _pointerGetterMatcher;
  protected final IMethodCallMatcher<ModelMethodDescriptor> _collectionWrapperMatcher;
  /**
   * Each matcher is kept exactly as it is passed in; the subclass builds all four from its own
   * model.
   */
  private final IMethodCallMatcher<ModelMethodDescriptor> _referencesToElementGetterMatcher;

  public PreliminarySuspiciousPointMatcher( SimulationBasedRuleEnforcer.RuleState ruleState, IMethodCallMatcher<ModelMethodDescriptor> iteratorGetterMatcher, IMethodCallMatcher<ModelMethodDescriptor> pointerGetterMatcher, IMethodCallMatcher<ModelMethodDescriptor> collectionWrapperMatcher, IMethodCallMatcher<ModelMethodDescriptor> referencesToElementGetterMatcher ) {
    super( ruleState );
    _iteratorGetterMatcher = iteratorGetterMatcher;
    _collectionWrapperMatcher = collectionWrapperMatcher;
    _pointerGetterMatcher = pointerGetterMatcher;
    _referencesToElementGetterMatcher = referencesToElementGetterMatcher;

  }

  @Override
  protected RuleListener getViolationCauseDetector( MethodEntering methodEntering ) {
    SimulationBasedRuleEnforcer.RuleState ruleState = getState();
    ISimulationContext context = ruleState.getSimulationContext();
    // An iterator getter match takes priority over every other model; if the return type check
    // fails, the method returns null without trying the remaining matchers.
    Region iterator = ExpressionValueRegionsCollector.getFirstVisitedRegion( _iteratorGetterMatcher, methodEntering, context );
    if( iterator != null ) {
      if( isCorrectIteratorReturnedType( methodEntering.getTargetMethod().getReturnGeneralType() ) ) {
        // Index 0 selects the first error message pattern; the same index is used for the wrapper
        // case below.
        getCollectionsTrackedSet( ruleState, 0 ).add( iterator );
        return getIteratorCreationDetector( ruleState, methodEntering );
      }
      return null;
    }
    iterator = ExpressionValueRegionsCollector.getFirstVisitedRegion( _pointerGetterMatcher, methodEntering, context );
    if( iterator != null ) {
      // Pointer getter calls record index 2 and references getter calls record index 3. This lets
      // the enclosing rule report them with different message patterns, while an index past the
      // last pattern falls back to 0.
      TrackedSet trackedSet = getCollectionsTrackedSet( ruleState, 2 );
      trackedSet.add( iterator );
      return getIteratorCreationDetector( ruleState, methodEntering );
    }
    iterator = ExpressionValueRegionsCollector.getFirstVisitedRegion( _referencesToElementGetterMatcher, methodEntering, context );
    if( iterator != null ) {
      TrackedSet trackedSet = getCollectionsTrackedSet( ruleState, 3 );
      trackedSet.add( iterator );
      return getIteratorCreationDetector( ruleState, methodEntering );
    }
    Region collectionsRegion = ExpressionValueRegionsCollector.getFirstVisitedRegion( _collectionWrapperMatcher, methodEntering, context );
    if( collectionsRegion != null ) {
      // A wrapper call does not create an iterator itself; it only starts collection tracking, so
      // a different detector is returned.
      getCollectionsTrackedSet( ruleState, 0 ).add( collectionsRegion );
      return getCollectionTrackingIteratorCreationDetector( ruleState );
    }
    // Null means this method entry is not a suspicious point.
    return null;
  }

  /**
   * Hook that accepts every return type; a subclass can reject iterator getter calls whose return
   * type does not fit.
   */
  protected boolean isCorrectIteratorReturnedType( IModelGeneralType returnType ) {
    return true;
  }

  abstract RuleListener getIteratorCreationDetector( SimulationBasedRuleEnforcer.RuleState state, MethodEntering methodEntering );

  abstract RuleListener getCollectionTrackingIteratorCreationDetector( SimulationBasedRuleEnforcer.RuleState state );

  /**
   * Returns the collections tracked set for the state and records errorMessageIndex so that the
   * message can be chosen later.
   */
  abstract TrackedSet getCollectionsTrackedSet( SimulationBasedRuleEnforcer.RuleState state, int errorMessageIndex );

  @Override
  protected String getPointDescription() {
    // Every point accepted by this matcher is shown with the "N" marker.
    return "N";
  }
}
