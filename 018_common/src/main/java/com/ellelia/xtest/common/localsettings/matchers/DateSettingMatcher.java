/*
 * Checks values against a SimpleDateFormat pattern given inside $DATE{...}; for example,
 * $DATE{yyyy-MM-dd} uses the pattern yyyy-MM-dd.
 */
package com.ellelia.xtest.common.localsettings.matchers;

import com.ellelia.xtest.common.nls.NLS;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

class DateSettingMatcher implements RuleMatchersFactory.IRuleMatcher {

  private final String _sFormat;
  private final DateFormat _format;

  private static final String PREFIX = "$DATE{";
  private static final String SUFFIX = "}";

  DateSettingMatcher(String sFormat) {
    _sFormat = sFormat;
    // SimpleDateFormat throws IllegalArgumentException for an invalid pattern, and that exception
    // propagates out of from.
    _format = new SimpleDateFormat(_sFormat);
  }

  public boolean matches(String sMatched) {
    try {
      // parse(String) starts at the beginning and ignores trailing text, so 2020-01-01x still
      // matches yyyy-MM-dd; the parsed date is discarded.
      _format.parse(sMatched);
      return true;
    }
    catch (ParseException pe) {
      return false;
    }
  }

  public String getMessage() {
    return NLS.getFormatted(Messages.DATE_EXPECTED_MSG, _sFormat);
  }

  public static RuleMatchersFactory.IRuleMatcher from(String sRule) {
    if (sRule.startsWith(PREFIX) && sRule.endsWith(SUFFIX)) {
      String sFormat = sRule.substring(PREFIX.length(), sRule.length() - SUFFIX.length());
      return new DateSettingMatcher(sFormat);
    }
    else {
      return null;
    }
  }

}
