/*
 * Adds a rule id to a violation and defines equality as same message, same rule id and equal
 * location. hashCode is built from those three values in the same order, so equal objects hash
 * alike.
 */
package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IRuleViolation;

public abstract class AbstractRuleViolation extends AbstractViolation implements IRuleViolation {

  private final String _sRuleId;

  /**
   * @param sToolId
   * @param sLanguageId
   * @param location
   * @param sRuleId
   * @param sErrorMessage
   */
  protected AbstractRuleViolation(String sToolId, String sLanguageId, IResultLocation location, String sRuleId, String sErrorMessage) {
    super(sToolId, sLanguageId, location, sErrorMessage);
    _sRuleId = sRuleId;
  }

  /**
   * @see com.ellelia.xtest.results.api.IRuleViolation#getRuleId()
   */
  @Override
  public String getRuleId() {
    return _sRuleId;
  }

  /**
   * @see com.ellelia.xtest.results.violations.AbstractViolation#equals(Object)
   */
  @Override
  public boolean equals(Object obj) {
    // The instanceof test admits any subclass and the superclass equals is never consulted, so two
    // different subclasses with matching message, rule and location compare equal.
    if (!(obj instanceof AbstractRuleViolation)) {
      return false;
    }

    final AbstractRuleViolation violation = (AbstractRuleViolation) obj;

    // check for same message and rule
    if (!getMessage().equals(violation.getMessage()) || !UObject.equals(getRuleId(), violation.getRuleId())) {
      return false;
    }

    return areLocationsEqual(violation);
  }

  public boolean areLocationsEqual(AbstractRuleViolation violation) {
    return UObject.equals(getResultLocation(), violation.getResultLocation());
  }

  /**
   * @see com.ellelia.xtest.results.violations.AbstractViolation#hashCode()
   */
  @Override
  public int hashCode() {
    int result;
    // getMessage must not be null here or in equals, since its methods are called directly; a null
    // rule id or location contributes 0 instead.
    result = getMessage().hashCode();
    result = 31 * result + (getRuleId() == null ? 0 : getRuleId().hashCode());
    result = 31 * result + (getResultLocation() == null ? 0 : getResultLocation().hashCode());
    return result;
  }

}
