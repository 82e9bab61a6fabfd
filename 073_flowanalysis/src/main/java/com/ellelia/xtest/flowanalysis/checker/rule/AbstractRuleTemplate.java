package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/**
 * Defines a common interface for template classes which create flow analysis rules.
 */
public abstract class AbstractRuleTemplate {

  //
  // CONSTRUCTORS
  //

  /**
   * Constructor.
   */
  protected AbstractRuleTemplate() {
    //nothing to do
  }

  //
  // API METHODS
  //

  /**
   * Creates a new instance of the flow analysis rule.
   * 
   * @param ruleDescription - base rule description
   * @return the new rule instance
   */
  public abstract Rule createRule( IRuleDescription ruleDescription );

}
