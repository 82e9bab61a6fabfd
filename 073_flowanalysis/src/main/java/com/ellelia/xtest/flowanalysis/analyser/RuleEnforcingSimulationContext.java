/*
 * Ties a path simulation to one rule enforcer's per-rule state. The path passed to the superclass
 * comes from that state. The simulation guide is the state's rule listener, so simulation choices
 * are handed to the rule being enforced. Deep cloning keeps the clone attached to the matching
 * cloned state.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationGuide;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;

import java.util.IdentityHashMap;

/**
 * Simulation context for the rule enforcer.
 */
public class RuleEnforcingSimulationContext extends PathSimulationContext {
  private SimulationBasedRuleEnforcer.RuleState _ruleState = null;

  /**
   * Constructor.
   */
  public RuleEnforcingSimulationContext( SimulationBasedRuleEnforcer.RuleState ruleState ) {
    super( ruleState.getPath() );
    _ruleState = ruleState;
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.analyser.PathSimulationContext#getGuide()
   */
  @Override
  public ISimulationGuide getGuide() {
    return _ruleState.getRuleListener();
  }

  /**
   * @see com.ellelia.xtest.common.clone.IDeepCloneable#deepClone(IdentityHashMap)
   */
  @SuppressWarnings( "unchecked" )
  @Override
  public IDeepCloneable deepClone( IdentityHashMap identities ) throws CloneNotSupportedException {
    RuleEnforcingSimulationContext clone = (RuleEnforcingSimulationContext)super.deepClone( identities );
    // Expects the rule state to be cloned already into identities; if it is absent,
    // IdentityHashMap.get returns null and the clone is left with no state.
    clone._ruleState = (SimulationBasedRuleEnforcer.RuleState)identities.get( _ruleState );
    return clone;
  }

}
