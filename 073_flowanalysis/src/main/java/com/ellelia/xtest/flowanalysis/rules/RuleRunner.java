/*
 * Runs one simulation step of a rule on a path. The direction first updates the path's RuleState.
 * Then the rule's listener, or every merged rule's listener when merging is enabled for a
 * CompositeRule, has its violation result reset. Finally the simulator processes the element.
 * Callers read the outcome through getRuleListener and getRuleListeners, which hold the listeners
 * from the most recent call and are null before the first one.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ElementSimulatorException;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathElementSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer.RuleState;

import java.util.ArrayList;
import java.util.List;

public class RuleRunner {

  private final PathElementSimulator _simulator;
  private final SimulationDirection  _direction;
  private RuleListener _ruleListener = null;
  private List<RuleListener> _ruleListeners = null;

  public RuleRunner( SimulationDirection simulationDirection ) {
    _simulator = new PathElementSimulator( simulationDirection );
    _direction = simulationDirection;
  }

  public void runRule( FlowPath path, IFlowPathElementPointer pathElement ) throws ElementSimulatorException {
    // The path's state must be a RuleState; any other state throws ClassCastException.
    RuleState ruleState = (RuleState)path.getState();
    _direction.updateRuleState( ruleState, path );

    _ruleListener = ruleState.getRuleListener();
    // Resetting before processing makes the result reflect only this element.
    _ruleListener.resetViolationCheckResult();

    _ruleListeners = new ArrayList<RuleListener>();
    if ( ruleState.getEnforcer().getContext().getPreferences().isRulesMergeEnabled() &&
         ruleState.getEnforcer().getDescriptor() instanceof CompositeRule ) {
      // In the merged case, the list holds only the listeners of the states UCompositeRule returns
      // for this path. _ruleListener appears in it only if one of those states owns it.
      List<RuleState> ruleStates = UCompositeRule.getRuleStates( path );
      for ( RuleState state : ruleStates ) {
        final RuleListener ruleListener = state.getRuleListener();
        _ruleListeners.add( ruleListener );
        ruleListener.resetViolationCheckResult();
      }
    } else {
      _ruleListeners.add( _ruleListener );
    }

    _simulator.process( path.getSimulationContext(), pathElement );
  }

  public final RuleListener getRuleListener() {
    return _ruleListener;
  }

  public final List<RuleListener> getRuleListeners() {
    return _ruleListeners;
  }

}
