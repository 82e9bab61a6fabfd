/*
 * Presents an existing rule description as a copy under its own id, reusing the base class's
 * header, severity, body-copying and default-parameter handling.
 */
package com.ellelia.xtest.configuration.rules;

import com.ellelia.xtest.configuration.api.rules.IClonedRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.util.Map;

public class ClonedRuleDescription extends AbstractMappedRuleDescription implements IClonedRuleDescription {

  public ClonedRuleDescription( IRuleDescription rule, String sId, String sHeader, int severity ) {
    this( rule, sId, sHeader, severity, null );
  }

  public ClonedRuleDescription( IRuleDescription rule, String sId, String sHeader, int severity,
      Map<String, String> overridenDefaultParameters ) {
    super( rule, sId, sHeader, severity, overridenDefaultParameters );
  }

  /**
   * Unlike the base class, this returns the given id even when it is null or empty, with no
   * fallback to the original's id; the copied body and the category are derived from this value.
   */
  @Override
  public String getRuleId() {
    return _sRuleId;
  }

  @Override
  public String toString() {
    return "ClonnedRule: " + getRuleId() + " -> " + getOriginal().getRuleId();
  }
}
