/*
 * Serializable value key for a stored hot spot, made of a short rule id and a control flow element
 * index; equal only when both match.
 */
package com.ellelia.xtest.flowanalysis.incremental;

import java.io.Serializable;

final class HotSpotKey implements Serializable {

  private static final long serialVersionUID = 1L;

  private final short _ruleId;
  private final int   _cfeId;

  HotSpotKey( short sRuleId, int cfeId ) {
    _ruleId = sRuleId;
    _cfeId = cfeId;
  }

  @Override
  public boolean equals( Object obj ) {
    if( obj == null || obj.getClass() != getClass() ) {
      return false;
    }
    HotSpotKey other = (HotSpotKey)obj;
    return _ruleId == other._ruleId && _cfeId == other._cfeId;
  }

  @Override
  public int hashCode() {
    // For example, rule 3 and element 5 hash to 3 ^ 5 = 6.
    return _cfeId ^ _ruleId;
  }
}
