package com.ellelia.xtest.flowanalysis.rules.security;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer.RuleState;

/**
 * Told by the propagations and the matching fragments about each region found to hold tainted
 * data; the rule decides what a tainted region means for its state.
 */
public interface ITaintedDataListener {

  /**
   * @param tainted region holding tainted data
   * @param causeMessage text naming the source of the tainted data
   * @param ruleState state of the rule on the current path
   * @return <code>true</code> if the region was taken as tainted, <code>false</code> if it was ignored
   */
  boolean taintedRegionFound( Region tainted, String causeMessage, RuleState ruleState );
}
