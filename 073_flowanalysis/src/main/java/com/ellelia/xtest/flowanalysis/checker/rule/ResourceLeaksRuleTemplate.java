/*
 * Template that creates a ParameterizableResourceLeaksRule for each rule description, always with
 * the analyzer id given at construction.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class ResourceLeaksRuleTemplate extends AbstractRuleTemplate
{
  private final String _sAnalyzerId;

  public ResourceLeaksRuleTemplate( String sAnalyzerId )
  { _sAnalyzerId = sAnalyzerId; }

  @Override
  public Rule createRule( IRuleDescription ruleDescription )
  {
    // A new rule is created on each call, and the same stored analyzer id is shared by all of
    // them.
    return new ParameterizableResourceLeaksRule( _sAnalyzerId, ruleDescription );
  }
}
