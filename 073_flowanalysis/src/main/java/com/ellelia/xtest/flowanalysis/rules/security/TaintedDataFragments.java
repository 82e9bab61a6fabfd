/*
 * Dispatches taint-rule processing for method calls and method exits to two fragments that a
 * subclass supplies through factory methods. Each fragment is built on first use and then reused
 * by the same instance. The overloads without a tracked set fall back to the rule state's default
 * tracked set. The boolean that a fragment returns is dropped by these dispatch methods. A
 * composite fragment runs child fragments in order and times them with one shared meter.
 */
package com.ellelia.xtest.flowanalysis.rules.security;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;

public abstract class TaintedDataFragments {
  /**
   * Filled lazily by the private getters below. Null means not yet created, so a factory that
   * returns null is asked again on the next call.
   */
  private ITaintedDataRuleFragment _parametersFragment = null;
  private ITaintedDataRuleFragment _returnFragment = null;

  protected TaintedDataFragments() {}

  /**
   * Called at most once per instance while it returns non-null, on the first parameters dispatch.
   */
  protected abstract ITaintedDataRuleFragment createParametersProcessingFragments();

  /**
   * May return null, in which case processReturnFragment does nothing for the exit element.
   */
  protected abstract ITaintedDataRuleFragment createReturnProcessingFragments();

  /**
   * Uses the rule state's default tracked set.
   */
  public final void processParametersFragment( MethodCallPathElement methodCall,
                                               SimulationBasedRuleEnforcer.RuleState ruleState,
                                               AbstractPropagation propagation ) {
    processParametersFragment(methodCall, ruleState, ruleState.getDefaultTrackedSet(), propagation);
  }

  public final void processParametersFragment( MethodCallPathElement methodCall,
                                               SimulationBasedRuleEnforcer.RuleState ruleState,
                                               TrackedSet trackedSet,
                                               AbstractPropagation propagation ) {
    getParametersProcessingFragments().process(methodCall, ruleState, trackedSet, propagation);
  }

  public final void processReturnFragment( MethodExit element,
                                           SimulationBasedRuleEnforcer.RuleState state,
                                           AbstractPropagation propagation ) {
    processReturnFragment(element, state, state.getDefaultTrackedSet(), propagation);
  }

  /**
   * A MethodExit is handed to process, which takes a MethodCallPathElement, so exits and calls go
   * through the same fragment interface.
   */
  public final void processReturnFragment( MethodExit element,
                                           SimulationBasedRuleEnforcer.RuleState state,
                                           TrackedSet trackedSet,
                                           AbstractPropagation propagation ) {
    ITaintedDataRuleFragment returnFragment = getReturnProcessingFragments();
    if( returnFragment == null ) {
      return;
    }
    returnFragment.process(element, state, trackedSet, propagation);
  }

  private ITaintedDataRuleFragment getParametersProcessingFragments() {
    if( _parametersFragment == null ) {
      _parametersFragment = createParametersProcessingFragments();
    }
    return _parametersFragment;
  }

  private ITaintedDataRuleFragment getReturnProcessingFragments() {
    if( _returnFragment == null ) {
      _returnFragment = createReturnProcessingFragments();
    }
    return _returnFragment;
  }

  public interface ITaintedDataRuleFragment {
    /**
     * Shared zero-length array for places that need a fragment array with no elements.
     */
    ITaintedDataRuleFragment[] EMPTY = new ITaintedDataRuleFragment[0];

    /**
     * The result tells the caller whether to go on; the composite stops at the first false.
     */
    boolean process( MethodCallPathElement methodCall,
                     SimulationBasedRuleEnforcer.RuleState ruleState,
                     TrackedSet trackedSet,
                     AbstractPropagation propagation );
  }

  static class CompositeTaintedDataRuleFragment implements ITaintedDataRuleFragment {
    private final ITaintedDataRuleFragment[] _fragments;

    /**
     * The varargs array is kept as given, not copied. With no arguments, process runs nothing and
     * returns true.
     */
    public CompositeTaintedDataRuleFragment( ITaintedDataRuleFragment... fragments ) {
      _fragments = fragments;
    }

    @Override
    public boolean process( MethodCallPathElement methodCall,
                            SimulationBasedRuleEnforcer.RuleState ruleState,
                            TrackedSet trackedSet,
                            AbstractPropagation propagation ) {
      // The finally block stops the meter on every exit, including the early false return and any
      // exception thrown by a child.
      _ENFORCE_FRAGMENTS_METER.start();
      try {
        for( int i = 0; i < _fragments.length; i++ ) {
          // A false result from a child ends the chain, and the composite then reports false. It
          // reports true only when every child returned true.
          if( !_fragments[ i ].process(methodCall, ruleState, trackedSet, propagation) ) {
            return false;
          }
        }
        return true;
      } finally {
        _ENFORCE_FRAGMENTS_METER.stop();
      }
    }

    /**
     * Static, so every composite instance adds its time to this one named meter.
     */
    private static final PerformanceMeter _ENFORCE_FRAGMENTS_METER = UProfiler.getMeter("TaintedDataFragments.enforceFragments");
  }
}
