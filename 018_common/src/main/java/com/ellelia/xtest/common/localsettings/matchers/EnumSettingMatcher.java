/*
 * Accepts only values from a fixed list given as $ENUM{a|b|c} (case-sensitive) or $ENUM_IC{a|b|c}
 * (case-insensitive), and its failure message lists the allowed values.
 */
package com.ellelia.xtest.common.localsettings.matchers;

import com.ellelia.xtest.common.nls.NLS;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class EnumSettingMatcher implements RuleMatchersFactory.IRuleMatcher {

  private final List<String> _values;
  private final boolean _bIgnoreCase;

  private static final String PREFIX = "$ENUM{";
  private static final String PREFIX_IC = "$ENUM_IC{";
  private static final String SUFFIX = "}";
  private static final String SEPARATOR_REGEXP = "\\|";

  EnumSettingMatcher(List<String> values, boolean bIgnoreCase) {
    _values = values;
    _bIgnoreCase = bIgnoreCase;
  }

  public boolean matches(String sMatched) {
    if (_bIgnoreCase) {
      for (String sValue : _values) {
        if (sValue.equalsIgnoreCase(sMatched)) {
          return true;
        }
      }
      return false;
    }
    else {
      // The case-sensitive path relies on List.contains, which compares with equals.
      return _values.contains(sMatched);
    }
  }

  public String getMessage() {
    // Builds a quoted, comma-separated list for the message; for example, the values a and b give
    // 'a', 'b'.
    StringBuffer sb = new StringBuffer();
    Iterator<String> valuesIter = _values.iterator();
    while (valuesIter.hasNext()) {
      String sValue = valuesIter.next();
      sb.append("'").append(sValue).append("'");
      if (valuesIter.hasNext()) {
        sb.append(",").append(" ");
      }
    }
    return NLS.getFormatted(Messages.ENUM_EXPECTED_MSG, sb.toString());
  }

  public static RuleMatchersFactory.IRuleMatcher from(String sRule) {
    String sValues = null;
    boolean bIgnoreCase = false;
    // The two prefixes cannot both match, since the character after $ENUM is { in one and _ in the
    // other, so the order of the tests does not change the result.
    if (sRule.startsWith(PREFIX) && sRule.endsWith(SUFFIX)) {
      sValues = sRule.substring(PREFIX.length(), sRule.length() - SUFFIX.length());
    }
    else if (sRule.startsWith(PREFIX_IC) && sRule.endsWith(SUFFIX)) {
      sValues = sRule.substring(PREFIX_IC.length(), sRule.length() - SUFFIX.length());
      bIgnoreCase = true;
    }
    else {
      return null;
    }
    // The regexp splits on a literal pipe, and String.split drops trailing empty strings, so
    // $ENUM{a|b|} gives the values a and b.
    String[] asValues = sValues.split(SEPARATOR_REGEXP);
    // Arrays.asList returns a fixed-size list backed by the split array.
    return new EnumSettingMatcher(Arrays.asList(asValues), bIgnoreCase);
  }

}
