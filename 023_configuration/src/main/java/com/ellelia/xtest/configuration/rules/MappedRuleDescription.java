/*
 * Presents an existing rule description under a new id, header or severity. Blank or negative
 * values fall back to the original through the base class, and toString shows the mapping
 * direction.
 */
package com.ellelia.xtest.configuration.rules;

import com.ellelia.xtest.configuration.api.rules.IMappedRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.util.Map;

public class MappedRuleDescription extends AbstractMappedRuleDescription implements IMappedRuleDescription {

  public MappedRuleDescription( IRuleDescription rule, String sRuleId, String sHeader, int severity ) {
    this( rule, sRuleId, sHeader, severity, null );
  }

  public MappedRuleDescription( IRuleDescription rule, String sRuleId, String sHeader, int severity,
      Map<String, String> overridenDefaultParameters ) {
    super( rule, sRuleId, sHeader, severity, overridenDefaultParameters );
  }

  /**
   * Shows the effective id followed by the original's id, for example "MappedRule: A.b -> C.d".
   */
  @Override
  public String toString() {
    return "MappedRule: " + getRuleId() + " -> " + getOriginal().getRuleId();
  }

}
