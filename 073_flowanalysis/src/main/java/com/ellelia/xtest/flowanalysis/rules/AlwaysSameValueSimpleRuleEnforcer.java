package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.language.api.models.ParameterizableMap;

/**
 * Finds conditions which take the same value on all paths of their method, the called methods
 * being left unsimulated (their results are unknown values). Cheaper than the full flow variant,
 * and reporting only what the method itself makes sure of.
 */
public class AlwaysSameValueSimpleRuleEnforcer extends AlwaysSameValueFullFlowRuleEnforcer {

  public AlwaysSameValueSimpleRuleEnforcer( ParameterizableMap parameters, IRuleDescriptor descriptor ) {
    super( parameters, descriptor );
  }

  @Override
  protected boolean shouldAnalyseCalledMethods() {
    // The violation detector then answers FALSE to shouldProcessMethodBody, so called bodies are
    // never simulated. The call-depth test on conditions is not affected.
    return false;
  }
}
