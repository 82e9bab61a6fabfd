package com.ellelia.xtest.flowanalysis.checker.standards;

import com.ellelia.xtest.flowanalysis.ruleengine.IRuleEnforcingListener;

/**
 * Creates the tracker of rule enforcing (the listener told when enforcers start and finish).
 */
public interface IRuleEnforcingTrackerFactory {
  /**
   * Implementations decide whether each call returns a new listener.
   */
  IRuleEnforcingListener createRuleEnforcingTracker();
}
