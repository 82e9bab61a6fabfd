/*
 * Defines the reverse-lock multithreading rule: getEnforcer wraps the run's parameter map, fresh
 * multithreading parameters and this rule in a ReverseLockRuleEnforcer, and the message methods
 * supply two violation patterns, the path start as cause and the reverse-lock point.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.flowanalysis.rules.forward.ReverseLockRuleEnforcer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class ReverseLockRule extends AbstractMultithreadingCompositeRule
{

  public ReverseLockRule( String sAnalyzerId, IRuleDescription ruleDescription)
  {
    super( sAnalyzerId, ruleDescription);
  }

  /**
   * {@inheritDoc}
   */
  public IRuleEnforcer getEnforcer( ParameterizableMap params)
  {
    // A new MultithreadingRuleParameters object is made on each call, so enforcers share no
    // parameter object.
    return new ReverseLockRuleEnforcer( new MultithreadingRuleParameters(), params, this);
  }

  /**
   * {@inheritDoc}
   */
  public String[] getErrorMessagePatterns()
  {
    // Patterns for the plain and the wrapped form of the message.
    return new String[]{Messages.REVLOCK_MESSAGE, Messages.REVLOCK_MESSAGE_WRAPPED,};
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDefaultCauseMessage()
  {
    return Messages.PATH_START_POINT;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDefaultPointMessage()
  {
    return Messages.REVLOCK_POINT;
  }
}
