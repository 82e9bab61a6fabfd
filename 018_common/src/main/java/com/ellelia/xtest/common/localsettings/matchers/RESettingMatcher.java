/*
 * Matches values against a regular expression given in $REGEXP{...} or, ignoring case, in
 * $REGEXP_IC{...}.
 */
package com.ellelia.xtest.common.localsettings.matchers;

import java.util.regex.Pattern;

class RESettingMatcher implements RuleMatchersFactory.IRuleMatcher {

  private final Pattern _pattern;

  private static final String PREFIX = "$REGEXP{";
  private static final String PREFIX_IGNORE_CASE = "$REGEXP_IC{";
  private static final String SUFFIX = "}";

  RESettingMatcher(Pattern pattern) {
    _pattern = pattern;
  }

  public boolean matches(String sMatched) {
    // Matcher.matches requires the whole value to match, so no anchors are needed; for example,
    // $REGEXP{[0-9]+} accepts 42 but rejects 42a.
    return _pattern.matcher(sMatched).matches();
  }

  public String getMessage() {
    // XXX unknown message for compiled pattern
    return null;
  }

  public static RuleMatchersFactory.IRuleMatcher from(String sRule) {
    if (sRule.startsWith(PREFIX) && sRule.endsWith(SUFFIX)) {
      String sRE = sRule.substring(PREFIX.length(), sRule.length() - SUFFIX.length());
      // Pattern.compile throws PatternSyntaxException for a malformed expression, and that
      // exception propagates out of the factory.
      return new RESettingMatcher(Pattern.compile(sRE));
    }
    else if (sRule.startsWith(PREFIX_IGNORE_CASE) && sRule.endsWith(SUFFIX)) {
      String sRE = sRule.substring(PREFIX_IGNORE_CASE.length(), sRule.length() - SUFFIX.length());
      return new RESettingMatcher(Pattern.compile(sRE, Pattern.CASE_INSENSITIVE));
    }
    else {
      return null;
    }
  }
}
