/*
 * Immutable holder of a rule's severity, category, header and scope, returned through the
 * IRuleAttributes getters. Each value is stored exactly as passed to the constructor, with no
 * checks or defaults.
 */
package com.ellelia.xtest.results.rules;

import com.ellelia.xtest.configuration.api.rules.RuleScope;
import com.ellelia.xtest.results.api.attributes.IRuleAttributes;

/**
 * To implement {@link com.ellelia.xtest.results.api.attributes.IRuleAttributes}.
 */
public class RuleAttributes implements IRuleAttributes
{
  private final int _severity;
  private final String _sRuleCategory;
  private final String _sRuleHeader;
  private final RuleScope _ruleScope;

  public RuleAttributes( int severity, String sRuleCategory, String sRuleHeader, RuleScope ruleScope )
  {
    _severity = severity;
    _sRuleCategory = sRuleCategory;
    _sRuleHeader = sRuleHeader;
    _ruleScope = ruleScope;
  }

  /**
   * Returns the severity exactly as given, with no range check.
   */
  public int getSeverity()
  {
    return _severity;
  }

  @Override
  public String getRuleCategory()
  {
    return _sRuleCategory;
  }

  @Override
  public String getRuleHeader()
  {
    return _sRuleHeader;
  }

  @Override
  public RuleScope getRuleScope()
  {
    return _ruleScope;
  }

}
