package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.results.api.IAxeRule;

import java.util.HashMap;
import java.util.Map;

public class AxeRuleReferences {
  /**
   * References start at 1 and grow by one for each new rule id, so ids are stable for the lifetime
   * of this object.
   */
  private int _index = 1;
  private final Map<String/*ruleId*/, Integer/*<ref>*/> _axeRuleReferences = new HashMap<String/*ruleId*/, Integer/*<ref>*/>();
  
  /**
   * Get reference id for axe rule
   * @param axeRule axe rule
   * @return reference id
   */
  public String getReferenceId(IAxeRule axeRule) {
    int refId = getRef( axeRule );
    return String.valueOf( refId );
  }

  /**
   * Check if axe rule has reference id
   * @param axeRule axe rule
   * @return true if axe rule has reference id
   */
  public boolean hasAxeRule( IAxeRule axeRule ) {
    return _axeRuleReferences.containsKey( axeRule.getRuleId() );
  }

  /**
   * Rules are keyed by rule id only; two rules with the same id share one reference regardless of
   * other fields.
   */
  private int getRef( IAxeRule axeRule ) {
    Integer id = _axeRuleReferences.get( axeRule.getRuleId() );
    if ( id == null ) {
      id = _index;
      _index++;
      _axeRuleReferences.put( axeRule.getRuleId(), id );
    }
    return id;
  }
}
