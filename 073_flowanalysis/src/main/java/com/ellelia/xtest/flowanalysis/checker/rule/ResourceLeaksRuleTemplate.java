package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.checker.standards.Messages;

public class ResourceLeaksRuleTemplate extends AbstractRuleTemplate
{
  private final String _sAnalyzerId;

  public ResourceLeaksRuleTemplate( String sAnalyzerId )
  { _sAnalyzerId = sAnalyzerId; }

  @Override
  public Rule createRule( IRuleDescription ruleDescription )
  {
    // The two null arguments stand for the values this template leaves unset; the three column
    // labels come from the standards Messages.
    return new ParameterizableResourceLeaksRule( _sAnalyzerId, ruleDescription, null, null, Messages.ParameterizableResourceLeaksRule_RETURN_RESOURCE_COLUMN_LABEL, Messages.ParameterizableResourceLeaksRule_THIS_OBJECT_RESOURCE_COLUMN_LABEL, Messages.ParameterizableResourceLeaksRule_RESOURCE_PARAMETER_NUMBER_COLUMN_LABEL );
  }
}
