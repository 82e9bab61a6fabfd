/*
 * Turns a rule string into a matcher by calling each matcher's from method in a fixed order and
 * taking the first non-null result. If none applies, it falls back to an exact-value match.
 */
package com.ellelia.xtest.common.localsettings.matchers;

public final class RuleMatchersFactory {

  private RuleMatchersFactory() {
  }

  /**
   * A null rule throws NullPointerException in the first check. An unknown keyword such as $FLOAT
   * passes every check and becomes an exact match on the text $FLOAT.
   */
  public static IRuleMatcher assignMatcher(String sRule) {
    IRuleMatcher result;
    // regexp
    result = RESettingMatcher.from(sRule);
    if (result != null) {
      return result;
    }
    // boolean
    result = BooleanSettingMatcher.from(sRule);
    if (result != null) {
      return result;
    }
    // integer
    result = IntegerSettingMatcher.from(sRule);
    if (result != null) {
      return result;
    }
    // date
    result = DateSettingMatcher.from(sRule);
    if (result != null) {
      return result;
    }
    // any
    result = AnySettingMatcher.from(sRule);
    if (result != null) {
      return result;
    }
    // enum
    result = EnumSettingMatcher.from(sRule);
    if (result != null) {
      return result;
    }
    // exact match is the default
    return new ExactSettingMatcher(sRule);
  }

  /**
   * matches tests one value, and getMessage describes the failure; it may be null, as it is for
   * the any and regexp matchers.
   */
  public interface IRuleMatcher {
    public boolean matches(String sMatched);

    public String getMessage();
  }
}
