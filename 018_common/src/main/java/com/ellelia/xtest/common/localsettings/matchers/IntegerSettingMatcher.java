/*
 * Handles rules written exactly as $INTEGER and accepts only values that Integer.parseInt can
 * read.
 */
package com.ellelia.xtest.common.localsettings.matchers;

class IntegerSettingMatcher implements RuleMatchersFactory.IRuleMatcher {

  private static final String KEYWORD = "$INTEGER";

  public boolean matches(String sMatched) {
    try {
      // Values must fit in a 32-bit int, so 2147483648 fails, as do null, empty text and decimals
      // such as 1.5.
      Integer.parseInt(sMatched);
      return true;
    }
    catch (NumberFormatException nfe) {
      return false;
    }
  }

  public String getMessage() {
    return Messages.INTEGER_EXPECTED_MSG;
  }

  public static RuleMatchersFactory.IRuleMatcher from(String sRule) {
    if (KEYWORD.equals(sRule)) {
      return new IntegerSettingMatcher();
    }
    else {
      return null;
    }
  }

}
