/*
 * Adds the multithreading parameters to the parameter map inherited from Rule; it mirrors
 * AbstractMultithreadingCompositeRule.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public abstract class AbstractMultithreadingRule extends Rule {

  protected AbstractMultithreadingRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
    super( sAnalyzerId, ruleDescription );
  }

  @Override
  protected ParameterizableMap getRuleParametersMap() {
    ParameterizableMap result = super.getRuleParametersMap();
    new MultithreadingRuleParameters().addParametersToMap( result );
    return result;
  }
}
