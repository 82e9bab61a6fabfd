/*
 * Defines the shared part of the negative-parameter rule: its default cause, point and
 * tracked-variable messages, the three violation patterns, and enforcer creation. The constructor
 * keeps the model streams, and each getEnforcer call hands that same array to a new enforcer whose
 * descriptor is this rule.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.flowanalysis.rules.NegativeParamRuleEnforcer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.io.InputStream;

public abstract class NegativeParamRule extends Rule {

  /**
   * Set once in the constructor and not replaced, so every enforcer created by this rule receives
   * the same array.
   */
  private final InputStream [] _modelUrls;

  /**
   * @param modelUrls model streams passed to the rule enforcer
   */
  protected NegativeParamRule( String sAnalyzerId, IRuleDescription ruleDescription, InputStream[] modelUrls ) {
    super( sAnalyzerId, ruleDescription );
    _modelUrls = modelUrls;
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.NEGATIVE_PARAM_CAUSE;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.NEGATIVE_PARAM_POINT;
  }
  
  /**
   * Returns the message describing the tracked variables.
   */
  @Override
  protected String getTrackedVariablesMessage() {
    return Messages.NEGATIVE_PARAM_TRACKED_VAR;
  }
  
  /**
   * Returns the patterns of the violation messages reported by this rule.
   */
  @Override
  public String[] getErrorMessagePatterns() {
    return new String[] { Messages.NEGATIVE_PARAM_VIOL_GENERIC, Messages.NEGATIVE_PARAM_VIOL_VALUE, Messages.NEGATIVE_PARAM_VIOL_RETURNED };
  }

  @Override
  public IRuleEnforcer getEnforcer( ParameterizableMap params ) {
    // The anonymous subclass returns this rule as the descriptor, which ties the enforcer's
    // reports to the messages defined above.
    return new NegativeParamRuleEnforcer( params, _modelUrls ) {
      @Override
      public IRuleDescriptor getDescriptor() {
        return NegativeParamRule.this;
      }
    };
  }
}
