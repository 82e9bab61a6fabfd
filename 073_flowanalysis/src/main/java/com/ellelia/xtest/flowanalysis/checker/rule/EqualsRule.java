/*
 * Abstract base for rules that name an equals-style method and its parameter type; violation
 * validation is always off for these rules.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public abstract class EqualsRule
  extends Rule {

  protected EqualsRule( String sAnalyzerId,
                        IRuleDescription ruleDescription ) {
    super( sAnalyzerId, ruleDescription );
  }

  @Override
  public boolean usesViolationValidation() {
    return false;
  }

  public abstract String getEqualsMethodName();

  public abstract String getEqualsMethodParameterTypeName();
}
