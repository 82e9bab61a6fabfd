/*
 * Handles rules written exactly as $ANY and accepts every value, so its failure message is null.
 */
package com.ellelia.xtest.common.localsettings.matchers;

class AnySettingMatcher implements RuleMatchersFactory.IRuleMatcher {

  private static final String KEYWORD = "$ANY";

  public boolean matches(String sMatched) {
    return true;
  }

  public String getMessage() {
    return null;
  }

  /**
   * Returns null for any other rule so the factory tries the next matcher.
   */
  public static RuleMatchersFactory.IRuleMatcher from(String sRule) {
    if (KEYWORD.equals(sRule)) {
      return new AnySettingMatcher();
    }
    else {
      return null;
    }
  }
}
