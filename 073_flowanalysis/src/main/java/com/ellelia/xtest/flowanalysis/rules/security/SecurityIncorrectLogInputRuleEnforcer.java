package com.ellelia.xtest.flowanalysis.rules.security;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.checker.rule.AbstractSecuritySensitiveDataRule.AbstractSecuritySensParams;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.security.sens.AbstractSecuritySensitiveDataRuleEnforcer;

/**
 * Reports unstructured input (character and byte buffers, as the rule's parameters match them)
 * written to a logging method without passing a validating method first.
 */
public class SecurityIncorrectLogInputRuleEnforcer extends AbstractSecuritySensitiveDataRuleEnforcer {

  public SecurityIncorrectLogInputRuleEnforcer( AbstractSecuritySensParams params,
                                                IRuleDescriptor ruleDescriptor ) {
    super( params, ruleDescriptor );
  }

  /**
   * Each rule state gets its own detector, an inner instance bound to this enforcer.
   */
  @Override
  protected ViolationDetector createViolationDetector( SimulationBasedRuleEnforcer.RuleState ruleState ) {
    return new SecurityIncorrectLogInputVD( ruleState );
  }

  /**
   * Detector for one rule state; which values are sensitive is decided by the parameter-configured
   * matcher of the base class.
   */
  public class SecurityIncorrectLogInputVD extends AbstractSecuritySensitiveDataVD {

    protected SecurityIncorrectLogInputVD( SimulationBasedRuleEnforcer.RuleState ruleState ) {
      super( ruleState );
    }

    @Override
    protected boolean isSafeRegion( Region region ) {
      // Only a validating method makes input safe.
      return false;
    }
  }
}
