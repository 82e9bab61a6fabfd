package com.ellelia.xtest.flowanalysis.rules;

/**
 * Provides the rule listener active for a path.
 */
public interface IRuleListenerProvider {

  /**
   * Returns the rule listener in use for the current path.
   */
  RuleListener getRuleListener();
}
