package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.configuration.preferences.IFAPreferences;
import com.ellelia.xtest.flowanalysis.configuration.preferences.UProperties;

/**
 * Settings of a flow analysis run shared by all rule enforcers.
 */
public final class RuleCheckingContext {

  /**
   * Every accessor below reads through this; unlike the enforcer's initialize, nothing here checks
   * for null preferences.
   */
  private final IFAPreferences _preferences;
  private final boolean _bCompleteOneElementPathViolations;

  /**
   * @param preferences flow analysis preferences
   * @param bCompleteOneElementPathViolations <code>true</code> to complete the paths of violations
   *          found on one element
   */
  public RuleCheckingContext( IFAPreferences preferences, boolean bCompleteOneElementPathViolations ) {
    _preferences = preferences;
    _bCompleteOneElementPathViolations = bCompleteOneElementPathViolations;
  }

  public IFAPreferences getPreferences() {
    return _preferences;
  }

  public boolean completeOneElementPathViolations() {
    return _bCompleteOneElementPathViolations;
  }

  /**
   * @return time limit for analysing one suspicious point, -1 for none
   */
  public int getHotSpotTimeoutTimeValue() {
    return _preferences.getHotSpotTimeoutTimeValue();
  }

  /**
   * @return ticks limit for analysing one suspicious point, -1 for none
   */
  public int getHotSpotTimeoutTicksValue() {
    return _preferences.getHotSpotTimeoutTicksValue();
  }

  /**
   * @return percentage of the suspicious point time left for validating violations
   */
  public int getHotSpotTimeoutValidationPart() {
    return _preferences.getHotSpotTimeoutValidationPart();
  }

  public boolean showInfeasiblePaths() {
    return _preferences.isShowInfeasiblePaths();
  }

  /**
   * @return <code>true</code> when duplicated violations (same rule, cause and point) are hidden
   */
  public boolean hideDuplicates() {
    // Taken from a property, not from the preferences, and read again on every call; true is
    // passed as the default.
    return UProperties.getBoolean( "flowanalysis.hide.duplicates", true ); //$NON-NLS-1$
  }
}
