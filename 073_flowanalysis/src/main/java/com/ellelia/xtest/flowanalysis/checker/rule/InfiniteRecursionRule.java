/*
 * Describes the infinite-recursion rule: it supplies the recursive-call messages, switches off
 * violation validation, and creates an InfiniteRecursionRuleEnforcer bound to itself.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.InfiniteRecursionRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class InfiniteRecursionRule extends Rule {

  public InfiniteRecursionRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
    super( sAnalyzerId, ruleDescription );
  }

  @Override
  public IRuleEnforcer getEnforcer( ParameterizableMap parametersMap ) {
    // A new enforcer is built on each call, with the given parameters and this rule as its
    // descriptor.
    return new InfiniteRecursionRuleEnforcer( parametersMap, this );
  }

  @Override
  public boolean usesViolationValidation() {
    return false;
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.RECURSIVE_METHOD_CALL;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.RECURSIVE_METHOD_HEADER;
  }

  @Override
  public String[] getErrorMessagePatterns() {
    return new String[] { Messages.INFINITE_RECURSION };
  }
}
