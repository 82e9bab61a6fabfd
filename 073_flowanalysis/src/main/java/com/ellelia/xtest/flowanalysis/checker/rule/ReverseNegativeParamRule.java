/*
 * Defines the abstract reverse-negative-parameter rule: subclasses pass in model input streams,
 * which each enforcer receives along with the parameter map and this rule, and the message methods
 * supply the cause, point, violation and tracked-variable texts.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.flowanalysis.rules.ReverseNegativeParamRuleEnforcer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.io.InputStream;

public abstract class ReverseNegativeParamRule extends Rule
{
  /**
   * Stored as passed in, without a copy, and handed unchanged to every enforcer this rule creates.
   */
  private final InputStream[] _modelUrls;
  
  protected ReverseNegativeParamRule( String sAnalyzerId, IRuleDescription ruleDescription,
                                      InputStream[] modelUrls)
  {
    super( sAnalyzerId, ruleDescription);
    _modelUrls = modelUrls;
  }
  
  /**
   * {@inheritDoc}
   */
  public String getDefaultCauseMessage()
  {
    return Messages.REVERSE_NEGATIVE_PARAM_CAUSE;
  }
  
  /**
   * {@inheritDoc}
   */
  public String getDefaultPointMessage()
  {
    return Messages.REVERSE_NEGATIVE_PARAM_POINT;
  }
  
  /**
   * {@inheritDoc}
   */
  public String[] getErrorMessagePatterns()
  {
    // A single generic violation pattern.
    return new String[]{ Messages.REVERSE_NEGATIVE_PARAM_VIOL_GENERIC };
  }
  
  /**
   * {@inheritDoc}
   */
  protected String getTrackedVariablesMessage()
  {
    return Messages.REVERSE_NEGATIVE_PARAM_TRACKED_VAR;
  }
  
  /**
   * {@inheritDoc}
   */
  public IRuleEnforcer getEnforcer( ParameterizableMap params)
  {
    // Each call makes a new enforcer over the same model streams.
    return new ReverseNegativeParamRuleEnforcer( params, _modelUrls, this);
  }
}
