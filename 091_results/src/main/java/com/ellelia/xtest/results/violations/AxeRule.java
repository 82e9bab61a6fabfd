/*
 * Holds the metadata of one axe rule: seven strings plus a list of success criteria, all set by
 * the constructor and read back through plain getters. equals and hashCode both cover all eight
 * fields, so two rules built from the same values behave as the same key in hashed collections.
 */
package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.results.api.IAxeRule;
import com.ellelia.xtest.results.api.ISuccessCriterion;

import java.util.List;

/**
 * The axe rule class.
 *
 */
public class AxeRule implements IAxeRule {

  private final String _sRuleId;
  private final String _sName;
  private final String _sCategory;
  private final String _sDescription;
  private final String _sImpact;
  private final String _sReferenceInfo;
  private final String _sTags;
  /**
   * Not final, and the caller's list is stored as given, so later changes to that list alter the
   * equals and hashCode results of this rule.
   */
  private List< ISuccessCriterion > _successCriteria;

  /**
   * @param ruleId The axe rule id.
   * @param name The axe rule name.
   * @param category The axe rule category.
   * @param description The axe rule description.
   * @param impact The axe impact.
   * @param referenceInfo The axe reference info.
   * @param tags The axe tags.
   * @param successCriteria The list of success criterion.
   */
  public AxeRule(
      String ruleId,
      String name,
      String category,
      String description,
      String impact,
      String referenceInfo,
      String tags,
      List< ISuccessCriterion > successCriteria ) {
    _sRuleId = ruleId;
    _sName = name;
    _sCategory = category;
    _sDescription = description;
    _sImpact = impact;
    _sReferenceInfo = referenceInfo;
    _sTags = tags;
    _successCriteria = successCriteria;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    // Starts at 1 and folds in each field as 31 times the running value plus the field's hash,
    // with null counting as 0. With every field null the result is 31 to the 8th power,
    // 852891037441, which wraps in int arithmetic to -1807454463.
    final int prime = 31;
    int result = 1;
    result = prime * result + ( ( _sRuleId == null ) ? 0 : _sRuleId.hashCode() );
    result = prime * result + ( ( _sCategory == null ) ? 0 : _sCategory.hashCode() );
    result = prime * result + ( ( _sName == null ) ? 0 : _sName.hashCode() );
    result = prime * result + ( ( _sDescription == null ) ? 0 : _sDescription.hashCode() );
    result = prime * result + ( ( _sImpact == null ) ? 0 : _sImpact.hashCode() );
    result = prime * result + ( ( _sReferenceInfo == null ) ? 0 : _sReferenceInfo.hashCode() );
    result = prime * result + ( ( _sTags == null ) ? 0 : _sTags.hashCode() );
    result = prime * result + ( ( _successCriteria == null ) ? 0 : _successCriteria.hashCode() );
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object obj ) {
    if( this == obj )
      return true;
    // Uses instanceof rather than a class check, so a subclass instance can equal a plain AxeRule
    // when the eight fields match.
    if( !( obj instanceof AxeRule ) )
      return false;
    AxeRule other = (AxeRule) obj;
    // Fields are compared in a different order than hashCode folds them, which is harmless because
    // order matters only for the hash. Any field added to one of the two methods must also be
    // added to the other.
    if( UString.equals( _sRuleId, other._sRuleId ) &&
        UString.equals( _sDescription, other._sDescription ) &&
        UString.equals( _sName, other._sName ) &&
        UString.equals( _sCategory, other._sCategory ) &&
        UString.equals( _sReferenceInfo, other._sReferenceInfo ) &&
        UString.equals( _sImpact, other._sImpact ) &&
        UString.equals( _sTags, other._sTags ) &&
        UObject.equals( _successCriteria, other._successCriteria ) ) {
      return true;
    }
    return false;
  }

  public String getRuleId() {
    return _sRuleId;
  }

  public String getCategory() {
    return _sCategory;
  }

  public String getImpact() {
    return _sImpact;
  }

  public String getReferenceInfo() {
    return _sReferenceInfo;
  }

  public String getTags() {
    return _sTags;
  }

  public String getName() {
    return _sName;
  }

  public String getDescription() {
    return _sDescription;
  }

  public List< ISuccessCriterion > getSuccessCriteria() {
    return _successCriteria;
  }
}
