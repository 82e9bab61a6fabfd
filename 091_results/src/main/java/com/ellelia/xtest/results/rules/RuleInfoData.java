/*
 * Captures a rule's ID, original ID, header, category, analyzer, quick-fix flag and severity. One
 * constructor copies these from an IRuleDescription, and the other builds a placeholder from an ID
 * alone. Instances sort by category, then severity, then ID; equality and hashing use the ID only.
 */
package com.ellelia.xtest.results.rules;

import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.mapping.MappedRulesHelper;

public class RuleInfoData implements Comparable<RuleInfoData>
{
  private final String _sRuleId;
  private final String _sRuleOriginalId;
  private final String _sRuleDesc;
  private final String _sAnalyzerId;
  private final String _sCategoryId;
  private final boolean _bQuickFix;
  private final int _ruleSeverity;

  public RuleInfoData( IRuleDescription rule )
  {
    _sRuleId = rule.getRuleId();
    _sRuleDesc = rule.getHeader();
    _sCategoryId = rule.getCategoryId();
    _sAnalyzerId = rule.getAnalyzerId();
    _bQuickFix = rule.hasQuickfix();
    _ruleSeverity = rule.getSeverity();
    // The original ID is set only when MappedRulesHelper finds an original rule; otherwise it
    // stays null.
    IRuleDescription originalRule = MappedRulesHelper.getOriginalRule( rule );
    _sRuleOriginalId = originalRule == null ? null : originalRule.getRuleId();
  }

  /**
   * Placeholder for a rule known only by its ID: empty header, category and analyzer, no quick
   * fix, no original ID, and severity 5.
   */
  public RuleInfoData( String sRuleId )
  {
    _sRuleId = sRuleId;
    _sRuleOriginalId = null;
    _sRuleDesc = ""; //$NON-NLS-1$
    _sCategoryId = ""; //$NON-NLS-1$
    _sAnalyzerId = ""; //$NON-NLS-1$
    _bQuickFix = false;
    _ruleSeverity = 5;
  }

  public String getId()
  {
    return _sRuleId;
  }

  public String getOriginalId()
  {
    return _sRuleOriginalId;
  }

  public String getDesc()
  {
    return _sRuleDesc;
  }

  public String getCategoryId()
  {
    return _sCategoryId;
  }

  public boolean isQuickFix()
  {
    return _bQuickFix;
  }

  public int getSeverity()
  {
    return _ruleSeverity;
  }

  public String getAnalyzerId()
  {
    return _sAnalyzerId;
  }

  @Override
  public int compareTo( RuleInfoData info )
  {

    // A null ID or category on this side sorts it first, without comparing the other instance.
    if( (_sRuleId == null) || (_sCategoryId == null) ) {
      return -1;
    }

    //
    // Sort by category, severity then rule id...
    //
    int result = _sCategoryId.compareTo( info._sCategoryId );
    if( result == 0 ) {
      // Within one category, severity decides next. Only when both category and severity match
      // does the rule ID break the tie, so "R1" sorts before "R2".
      result = UInteger.get( _ruleSeverity ).compareTo( UInteger.get( info._ruleSeverity ) );
      if( result == 0 ) {
        result = _sRuleId.compareTo( info._sRuleId );
      }
    }

    return result;
  }

  @Override
  public boolean equals( Object obj )
  {
    if( !(obj instanceof RuleInfoData) ) {
      return false;
    }
    return _sRuleId.equals( ((RuleInfoData)obj)._sRuleId );
  }

  @Override
  public int hashCode()
  {
    return ("RuleInfoData: " + _sRuleId).hashCode(); //$NON-NLS-1$
  }

}
