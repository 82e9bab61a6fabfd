/*
 * Defines a multithreading composite rule with its own error, cause, point and tracked-variables
 * messages. It builds a new DifferentCriticalSectionsUsageRuleEnforcer per parameter map and
 * post-processes through DuplicateHandler.POINT_MESSAGE.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.DuplicateHandler;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.flowanalysis.rules.forward.DifferentCriticalSectionsUsageRuleEnforcer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class DifferentCriticalSectionsUsageRule extends AbstractMultithreadingCompositeRule {

  public DifferentCriticalSectionsUsageRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    // Each enforcer gets its own MultithreadingRuleParameters object.
    return new DifferentCriticalSectionsUsageRuleEnforcer(new MultithreadingRuleParameters(), 
        params, this);
  }

  @Override
  public String[] getErrorMessagePatterns() {
    return new String[] { Messages.DIFFERENT_CRITICAL_SECTIONS_USAGE_ERROR_MESSAGE };
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.DIFFERENT_CRITICAL_SECTIONS_USAGE_CAUSE;
  }
  
  @Override
  public String getDefaultPointMessage() {
    return Messages.DIFFERENT_CRITICAL_SECTIONS_USAGE_POINT;
  }

  /**
   * Replaces the inherited tracked-variables label with this rule's own message.
   */
  @Override
  protected String getTrackedVariablesMessage() {
    return Messages.DIFFERENT_CRITICAL_SECTIONS_USAGE_TRACKED_VARIABLES;
  }

  @Override
  public DuplicateHandler getRulePostProcessor() {
    return DuplicateHandler.POINT_MESSAGE;
  }
}
