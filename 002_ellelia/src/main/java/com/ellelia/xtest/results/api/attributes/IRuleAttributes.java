package com.ellelia.xtest.results.api.attributes;

import com.ellelia.xtest.configuration.api.rules.RuleScope;

/**
 * Provides information about the rule of a rule violation.
 */
public interface IRuleAttributes extends IResultAttributes {

  /**
   * Returns the severity of the rule.
   */
  public int getSeverity();

  /**
   * Returns the category of the rule.
   */
  public String getRuleCategory();

  /**
   * Returns the header (short description) of the rule.
   */
  public String getRuleHeader();

  /**
   * Returns the scope of the rule.
   */
  public RuleScope getRuleScope();

}
