package com.ellelia.xtest.flowanalysis.rules.security;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.rules.RuleListener;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.matchers.AffectedValuesWithSubregionsTraverser;
import com.ellelia.xtest.flowanalysis.rules.matchers.ExcludedTypesRegionMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.IRegionMatcher;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.matchers.ITypeMatcher;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Finds tainted data reaching a dangerous method: a value the dangerous model marks (parameters or
 * the target object of the call) or the value a dangerous method returns. With reporting on, each
 * such use is a violation of the rule; with reporting off, the tainted regions are only handed to
 * the propagation's listener.
 */
public class DangerousMethodFragment implements TaintedDataFragments.ITaintedDataRuleFragment {

  private final TaintedDataRuleEnforcer         _enforcer;
  private final IMethodCallMatcher              _dangerousMethodsMatcher;
  private final IRegionMatcher                  _notExcludedRegionMatcher;
  private final boolean                         _bReportViolations;

  public DangerousMethodFragment( TaintedDataRuleEnforcer enforcer,
                                  IMethodCallMatcher dangerousMethodsMatcher,
                                  ITypeMatcher excludedTypesMatcher,
                                  boolean bReportViolations,
                                  TaintedDataPropagationFragments propagationFragments )
  {
    _enforcer = enforcer;
    _dangerousMethodsMatcher = dangerousMethodsMatcher;
    // Values of excluded types cannot carry an injection, so they never make a dangerous use.
    _notExcludedRegionMatcher = new ExcludedTypesRegionMatcher( excludedTypesMatcher, false );
    _bReportViolations = bReportViolations;
    // The propagation fragments of the rule carry taint through the other calls; the check of the
    // dangerous call itself does not need them.
  }

  @Override
  public boolean process( MethodCallPathElement methodCall,
                          RuleState ruleState,
                          TrackedSet trackedSet,
                          AbstractPropagation propagation )
  {
    return process( methodCall, ruleState, trackedSet, propagation, null );
  }

  /**
   * @param preAffectedRegions regions known to reach the call before it was simulated; checked
   *          together with the values the dangerous model marks, may be <code>null</code>
   * @return <code>false</code> if tainted data reaches the dangerous method, <code>true</code>
   *         otherwise (the next fragment may go on)
   */
  public boolean process( MethodCallPathElement methodCallElement,
                          RuleState ruleState,
                          TrackedSet trackedSet,
                          AbstractPropagation propagation,
                          Collection<Region> preAffectedRegions )
  {
    IMethodCall methodCall = methodCallElement.getMethodCall();
    IModelMethod targetMethod = methodCallElement.getTargetMethod();
    if( targetMethod == null ) {
      return true;
    }
    PathSimulationState simulationState = ruleState.getSimulationState();
    IMethodDescriptor descriptor =
      (IMethodDescriptor)_dangerousMethodsMatcher.getAssociatedObject( methodCall, targetMethod, simulationState );
    if( descriptor == null ) {
      return true;
    }

    ISimulationContext context = ruleState.getSimulationContext();
    Collection<Region> dangerousRegions;
    // After the call is entered the actual parameters live in the callee's frame.
    if( isInsideMethod( simulationState, targetMethod ) || isInsideMethod( simulationState, methodCall.getTargetMethod() ) ) {
      dangerousRegions = AffectedValuesWithSubregionsTraverser.getParametersThisRecursiveTraverser()
        .getAffectedRegionsInsideOfMethod( methodCall, descriptor, context );
    }
    else {
      dangerousRegions = AffectedValuesWithSubregionsTraverser.getParametersThisRecursiveTraverser()
        .getAffectedRegions( methodCall, descriptor, context );
    }
    List<Region> candidates = new ArrayList<Region>( dangerousRegions );
    if( preAffectedRegions != null ) {
      candidates.addAll( preAffectedRegions );
    }
    return !checkRegions( candidates, ruleState, trackedSet, propagation );
  }

  /**
   * Checks the value returned from a dangerous method.
   *
   * @return <code>false</code> if the returned value is tainted, <code>true</code> otherwise
   */
  public boolean process( IReturnStatement returnStatement,
                          RuleState ruleState,
                          TrackedSet trackedSet,
                          AbstractPropagation propagation,
                          Collection<Region> preAffectedRegions )
  {
    List<Region> candidates = new ArrayList<Region>();
    ISimpleExpression returnedValue = returnStatement.getReturnedValue();
    if( returnedValue != null ) {
      PathSimulationState simulationState = ruleState.getSimulationState();
      Region region = USimulationStateReading.getRegion( simulationState, returnedValue );
      if( region != null ) {
        candidates.add( region );
        // A returned pointer exposes the data it points to.
        Region target = USimulationStateReading.getReferenceTarget( simulationState, region );
        if( target != null ) {
          candidates.add( target );
        }
      }
    }
    if( preAffectedRegions != null ) {
      candidates.addAll( preAffectedRegions );
    }
    return !checkRegions( candidates, ruleState, trackedSet, propagation );
  }

  /**
   * @return <code>true</code> if a tainted region was found among the candidates
   */
  private boolean checkRegions( Collection<Region> candidates,
                                RuleState ruleState,
                                TrackedSet trackedSet,
                                AbstractPropagation propagation )
  {
    ISimulationContext context = ruleState.getSimulationContext();
    for( Region region : candidates ) {
      if( region == null || !trackedSet.contains( region )
          || !_notExcludedRegionMatcher.match( region, context ) ) {
        continue;
      }
      if( _bReportViolations ) {
        violate( region, ruleState );
      }
      else {
        propagation.getListener().taintedRegionFound( region, ruleState.getCauseMessage(), ruleState );
      }
      // One report per dangerous use is enough.
      return true;
    }
    return false;
  }

  private void violate( final Region taintedRegion, RuleState ruleState ) {
    RuleListener listener = ruleState.getRuleListener();
    // The flow goes on after the report, so later dangerous uses on the same path are found too.
    listener.violateAndContinue( new RuleListener.ViolationTransition( ruleState, _enforcer ) {

      private static final long serialVersionUID = 1L;

      @Override
      protected Region getCauseRegion( RuleState state ) {
        return taintedRegion;
      }
    } );
  }

  private static boolean isInsideMethod( PathSimulationState simulationState, IModelMethod targetMethod ) {
    if( simulationState.getEnvironment().getCallsStackVariables().isEmpty() ) {
      return false;
    }
    IMethodVariables variables = simulationState.getEnvironment().peekCallStackVariables();
    IModelMethod method = variables.getMethod();
    // Matched as the same method, as the propagation fragments do: an overload sharing the name is
    // another method.
    return method != null && method.equals( targetMethod );
  }
}
