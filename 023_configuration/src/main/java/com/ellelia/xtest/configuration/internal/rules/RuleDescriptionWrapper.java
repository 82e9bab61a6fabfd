/*
 * Forwards every IRuleDescription getter unchanged to the description passed to the constructor.
 * Subclasses can override only the getters they need to change and inherit the rest.
 */
package com.ellelia.xtest.configuration.internal.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionBody;
import com.ellelia.xtest.configuration.api.rules.RuleScope;

import java.util.Map;

/**
 * Wraps rule description
 */
public class RuleDescriptionWrapper implements IRuleDescription {

  /**
   * Set once and never replaced; each getter reads from it on every call, so it reflects any later
   * change in the wrapped object.
   */
  protected final IRuleDescription _rule;

  /**
   * The rule is stored as given, without a null check; a null rule makes each getter throw
   * NullPointerException. The constructor is protected, so instances come from subclasses or from
   * this package.
   */
  protected RuleDescriptionWrapper(IRuleDescription rule) {
    _rule = rule;
  }

  @Override
  public String getRuleId() {
    return _rule.getRuleId();
  }

  @Override
  public String getCategoryId() {
    return _rule.getCategoryId();
  }

  @Override
  public String getProviderId() {
    return _rule.getProviderId();
  }

  @Override
  public String getAnalyzerId() {
    return _rule.getAnalyzerId();
  }

  @Override
  public String getHeader() {
    return _rule.getHeader();
  }

  @Override
  public int getSeverity() {
    return _rule.getSeverity();
  }

  @Override
  public RuleScope getScope() {
    return _rule.getScope();
  }

  @Override
  public boolean hasQuickfix() {
    return _rule.hasQuickfix();
  }

  @Override
  public char getSeparator() {
    return _rule.getSeparator();
  }

  @Override
  public Map<String, String> getAttributes() {
    return _rule.getAttributes();
  }

  @Override
  public IRuleDescriptionBody getBody() {
    return _rule.getBody();
  }

  @Override
  public Map<String, String> getDefaultParameters() {
    return _rule.getDefaultParameters();
  }
}
