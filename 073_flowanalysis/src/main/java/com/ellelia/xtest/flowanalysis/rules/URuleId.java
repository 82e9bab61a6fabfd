package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.util.Map;

/**
 * Rule identifiers.
 */
public final class URuleId {

  /**
   * Attribute of a rule created as a copy of another rule, naming the rule it was copied from.
   */
  public static final String ORIGINAL_RULE_ID_ATTRIBUTE = "originalRuleId"; //$NON-NLS-1$

  private URuleId() {
  }

  /**
   * @return id of the rule the rule was copied from, or its own id when it is not a copy
   */
  public static String getOriginalRuleId( IRuleDescription ruleDescription ) {
    // Flow analysis descriptions hold the original id themselves, and their attributes are not
    // consulted.
    if( ruleDescription instanceof com.ellelia.xtest.flowanalysis.rules.parser.FlowAnalysisRuleDescription ) {
      return ((com.ellelia.xtest.flowanalysis.rules.parser.FlowAnalysisRuleDescription)ruleDescription).getOriginalRuleId();
    }
    Map<String, String> attributes = ruleDescription.getAttributes();
    String sOriginal = attributes == null ? null : attributes.get( ORIGINAL_RULE_ID_ATTRIBUTE );
    // A missing or empty attribute means the rule is not a copy, so its own id is returned.
    return sOriginal != null && !sOriginal.isEmpty() ? sOriginal : ruleDescription.getRuleId();
  }
}
