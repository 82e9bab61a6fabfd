package com.ellelia.xtest.cpp.dupcode.rules;

import com.ellelia.xtest.dupcode.api.IDupCodeRule;

/**
 * Base of the C/C++ duplicate code rules: the rule id, which is also the test configuration key
 * that enables the rule.
 */
public abstract class AbstractCppDupCodeRule implements IDupCodeRule {

  /**
   * Null until a subclass calls setRuleId, so getId returns null before that.
   */
  private String _sRuleId = null;

  protected void setRuleId( String sRuleId ) {
    _sRuleId = sRuleId;
  }

  @Override
  public String getId() {
    return _sRuleId;
  }
}
