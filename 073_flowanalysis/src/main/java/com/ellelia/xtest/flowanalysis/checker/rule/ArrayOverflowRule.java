/*
 * Defines a composite rule for array overflow whose error-message set depends on a per-rule legacy
 * setting, and which creates a new ArrayOverflowRuleEnforcer for each set of parameters.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.rules.ArrayOverflowRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.CompositeRule;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class ArrayOverflowRule extends CompositeRule {

  public ArrayOverflowRule( String sAnalyzerId,
                            IRuleDescription ruleDescription ) {
    super( sAnalyzerId, ruleDescription );
  }

  @Override
  public String[] getErrorMessagePatterns() {
    // When legacy messages are enabled for this rule id, all four original patterns are offered.
    // Otherwise only two are offered: the new form of pattern 0 plus the unchanged pattern 3.
    if (FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled(getRuleDescription().getRuleId())) {
      return new String[] { Messages.ARRAY_OVERFLOW_MESSAGE_0,
          Messages.ARRAY_OVERFLOW_MESSAGE_1,
          Messages.ARRAY_OVERFLOW_MESSAGE_2,
          Messages.ARRAY_OVERFLOW_MESSAGE_3 };
    }
    return new String[] {Messages.ARRAY_OVERFLOW_MESSAGE_0_NEW,
                         Messages.ARRAY_OVERFLOW_MESSAGE_3};
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.PATH_START_POINT;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.ARRAY_OVERFLOW_POINT;
  }

@Override
public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    // Each call builds a fresh enforcer bound to this rule and to the given parameters.
    return new ArrayOverflowRuleEnforcer(null, params, this, false);
}
}
