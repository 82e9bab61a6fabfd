/*
 * Defines the revert-object composite rule: getEnforcer builds a RevertObjectEnforcer from the
 * parameter map and this rule, messages mark the path start as cause and the path end as point,
 * and violations go through the DuplicateHandler.ALL post-processor.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.CompositeRule;
import com.ellelia.xtest.flowanalysis.rules.DuplicateHandler;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.flowanalysis.rules.RevertObjectEnforcer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class RevertObjectRule extends CompositeRule 
{
  public RevertObjectRule( String sAnalyzerId, IRuleDescription ruleDescription)
  {
    super( sAnalyzerId, ruleDescription);
  }
  
  /**
   * {@inheritDoc}
   */
  public String[] getErrorMessagePatterns()
  {
    // Two message patterns are reported for this rule.
    return new String[]{ Messages.REVOBJ_MESSAGE_1, Messages.REVOBJ_MESSAGE_2};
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
    return Messages.PATH_END_POINT;
  }
  
  /**
   * {@inheritDoc}
   */
  public IRuleEnforcer getEnforcer( ParameterizableMap params)
  {
    return new RevertObjectEnforcer( params, this);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public DuplicateHandler getRulePostProcessor()
  {
    // Replaces the superclass post-processor for this rule's violations.
    return DuplicateHandler.ALL;
  }
}
