/*
 * Division-by-zero rule: it supplies a backward zero-tracking enforcer and the message texts that
 * describe its findings.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.BackwardZeroRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class DivisionByZeroRule extends Rule
{
  public DivisionByZeroRule( String sAnalyzerId, IRuleDescription ruleDescription )
  {
    super( sAnalyzerId, ruleDescription );
  }

  @Override
  public IRuleEnforcer getEnforcer( final ParameterizableMap params )
  {
    // The anonymous subclass reports the enclosing rule as its descriptor, so violations link back
    // to this rule instance.
    return new BackwardZeroRuleEnforcer( params )
    { @Override
      public IRuleDescriptor getDescriptor()
      { return DivisionByZeroRule.this; }
    };
  }

  @Override
  public String[] getErrorMessagePatterns()
  {
    return _ERROR_MESSAGES;
  }

  @Override
  public String getDefaultCauseMessage()
  {
    return Messages.DivisionByZero_SOURCE_OF_ZERO;
  }

  @Override
  public String getDefaultPointMessage()
  {
    return Messages.DivisionByZero_POINT;
  }

  @Override
  public String getTrackedVariablesMessage()
  {
    return Messages.DivisionByZero_VALUE;
  }

  @Override
  protected ParameterizableMap getRuleParametersMap()
  {
    ParameterizableMap result = super.getRuleParametersMap();
    // Adds an "aggressiveMode" boolean read from the test configuration, with false as the
    // default, on top of the base rule parameters.
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig( this, result, "aggressiveMode", false );
    return result;
  }

  /**
   * Two message patterns, and getErrorMessagePatterns returns this same array on every call.
   */
  private static final String[] _ERROR_MESSAGES =
  {
    Messages.DivisionByZero_MESSAGE,
    Messages.DivisionByZero_MESSAGE2,
  };
}
