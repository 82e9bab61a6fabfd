/*
 * Extends the tainted-data rule so that it also reports tainted values read by a loop's condition.
 * The enforcer swaps in its own violation detector and rule state through the two factory
 * overrides. The detector casts the state back to that rule state type, so those overrides must
 * stay paired. After each element is simulated, the detector checks each value a loop-condition
 * element reads against the default tracked set. It reports at most one violation per loop header
 * per path state, and records the reported headers in the state.
 */
package com.ellelia.xtest.flowanalysis.rules.security;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.RuleListener;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

public class TaintedDataLoopConditionRuleEnforcer extends TaintedDataRuleEnforcer {

  public TaintedDataLoopConditionRuleEnforcer(
      TaintedDataMatchersBundle matchersBundle,
      ParameterizableMap parameters,
      IRuleDescriptor descriptor) {
    super(matchersBundle, parameters, descriptor);
  }

  @Override
  protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
    return new TaintedDataLoopConditionVD(state);
  }

  @Override
  protected SimulationBasedRuleEnforcer.RuleState createRuleState(
      FlowPath startingPath, SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory) {
    // Must return TDLoopRuleState, because postSimulation casts getState() to it.
    return new TDLoopRuleState(startingPath, trackedSetFactory);
  }

  // in case of loop condition we have to verify all the tainted values after the if element
  public class TaintedDataLoopConditionVD extends TaintedDataRuleEnforcer.SecurityViolationDetector {

    public TaintedDataLoopConditionVD(SimulationBasedRuleEnforcer.RuleState state) {
      super(state);
    }

    @Override
    public void postSimulation(IPathElement element) {
      // Runs the base security checks first, so ordinary tainted-data violations are still found
      // for every element.
      super.postSimulation(element);
      TDLoopRuleState ruleState = (TDLoopRuleState)getState();
      // The LOOP_CONDITION flag on the CFG element selects the elements this check looks at. Only
      // those elements get their accessed values tested.
      if (UCfeFlags.testFlag(element.getCfgElement(), UCfeFlags.LOOP_CONDITION)) {
        IIfStatement ifStatement = element.getCfgElement().getLoopDescriptor().getLoopHeader();
        // get IIfElement from LoopElement, because we need to create a unique violation
        // if (null, ...) and (null, ...) will be the same violation
        for (ISimpleExpression expr : element.getCfgElement().getAccessedValues() ) {
          // The region comes from the current simulation state, so the same expression can map to
          // different regions on different paths.
          Region region = USimulationStateReading.getRegion( ruleState.getSimulationState(), expr);
          // Because of the short-circuit &&, add runs only when the region is tainted, and it
          // returns false for a header already in the set. Example: a condition reading tainted x
          // and y yields one violation for x; y is skipped because the header was just added.
          if (ruleState.getDefaultTrackedSet().contains(region) && ruleState._reportedElements.add(ifStatement)) {
            // The detector itself is passed as the listener, and the transition later asks it for
            // its path when printing the value.
            violateAndContinue(new TDLoopViolationTransition(getState(), TaintedDataLoopConditionRuleEnforcer.this, expr, this));
          }
        }
      }
    }
  }

  /**
   * Inner class, so it reads the descriptor of the enforcer that created it.
   */
  private class TDLoopViolationTransition extends RuleListener.ViolationTransition {

    private static final long serialVersionUID = 7634451211281008151L;
    private final ISimpleExpression _expression;
    private final RuleListener _listener;

    protected TDLoopViolationTransition(SimulationBasedRuleEnforcer.RuleState ruleState, IRuleEnforcer enforcer, ISimpleExpression expression, RuleListener listener) {
      super(ruleState, enforcer);
      _expression = expression;
      _listener = listener;
    }

    /**
     * Recomputes the region from whichever rule state it is given, using the stored expression
     * rather than a region saved when the violation was reported.
     */
    @Override
    protected Region getCauseRegion(SimulationBasedRuleEnforcer.RuleState ruleState) {
      return USimulationStateReading.getRegion( ruleState.getSimulationState(), _expression);
    }

    @Override
    protected String getErrorMessage() {
      String valueName = UExpressionDumper.getPresentationForExpression(_listener.getPath(), _expression);
      // Fills the descriptor's first error pattern with the state's cause message as argument 0
      // and the printed expression as argument 1.
      return UFormat.format(TaintedDataLoopConditionRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[0], new Object[] { getState().getCauseMessage(), valueName });
    }

  }

  private class TDLoopRuleState extends SimulationBasedRuleEnforcer.RuleState {
    /**
     * If statements of loop headers already reported on this path state.
     */
    private Set<IIfStatement> _reportedElements = new HashSet<>();

    public TDLoopRuleState(FlowPath path, SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory) {
      super(path, trackedSetFactory);
    }

    @Override
    public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
      TDLoopRuleState clone = (TDLoopRuleState) super.deepClone(clones);
      // Gives the clone its own set, so a header reported on one branch after a fork does not
      // suppress the report on the other branch.
      clone._reportedElements = new HashSet<>(_reportedElements);
      return clone;
    }
  }
}
