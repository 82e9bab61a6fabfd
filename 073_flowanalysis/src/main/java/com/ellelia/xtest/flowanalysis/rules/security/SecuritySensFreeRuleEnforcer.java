package com.ellelia.xtest.flowanalysis.rules.security;

import com.ellelia.xtest.flowanalysis.checker.rule.AbstractSecuritySensitiveDataRule.AbstractSecuritySensParams;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;

/**
 * Reports sensitive data that reaches a deallocating function without being cleared first. The
 * rule's parameters make the clearing functions the validating methods and the deallocating
 * functions the dangerous ones; sensitive values are found as for sensitive data written to a log.
 */
public class SecuritySensFreeRuleEnforcer extends SecuritySensRuleEnforcer {

  /**
   * Adds no behaviour of its own: it differs from the log rule only in the functions the
   * parameters name.
   */
  public SecuritySensFreeRuleEnforcer( AbstractSecuritySensParams params, IRuleDescriptor ruleDescriptor ) {
    super( params, ruleDescriptor );
  }
}
