/*
 * Handles rules written exactly as $BOOLEAN and accepts only the words true or false. The from
 * method returns null for other rules.
 */
package com.ellelia.xtest.common.localsettings.matchers;

class BooleanSettingMatcher implements RuleMatchersFactory.IRuleMatcher {

  private static final String KEYWORD = "$BOOLEAN";

  /**
   * Letter case is ignored, so TRUE passes while yes or 1 fail, and a null value fails because
   * equalsIgnoreCase returns false for null.
   */
  public boolean matches(String sMatched) {
    if (Boolean.TRUE.toString().equalsIgnoreCase(sMatched)) {
      return true;
    }
    else if (Boolean.FALSE.toString().equalsIgnoreCase(sMatched)) {
      return true;
    }
    else {
      return false;
    }
  }

  public String getMessage() {
    return Messages.BOOLEAN_EXPECTED_MSG;
  }

  public static RuleMatchersFactory.IRuleMatcher from(String sRule) {
    if (KEYWORD.equals(sRule)) {
      return new BooleanSettingMatcher();
    }
    else {
      return null;
    }
  }

}
