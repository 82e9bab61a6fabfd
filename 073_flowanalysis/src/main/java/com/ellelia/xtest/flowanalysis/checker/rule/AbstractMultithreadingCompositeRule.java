/*
 * Composite-rule counterpart of AbstractMultithreadingRule: takes the inherited parameter map and
 * adds the multithreading parameters to it.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.CompositeRule;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public abstract class AbstractMultithreadingCompositeRule extends CompositeRule {

  protected AbstractMultithreadingCompositeRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
    super( sAnalyzerId, ruleDescription );
  }

  @Override
  protected ParameterizableMap getRuleParametersMap() {
    ParameterizableMap result = super.getRuleParametersMap();
    // A new MultithreadingRuleParameters is created on every call.
    new MultithreadingRuleParameters().addParametersToMap( result );
    return result;
  }
}
