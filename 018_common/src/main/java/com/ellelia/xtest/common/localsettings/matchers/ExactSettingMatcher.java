/*
 * Serves as the factory's fallback for any unrecognised rule and accepts only a value exactly
 * equal to the rule text, letter case included.
 */
package com.ellelia.xtest.common.localsettings.matchers;

import com.ellelia.xtest.common.nls.NLS;

class ExactSettingMatcher implements RuleMatchersFactory.IRuleMatcher {

  private final String _sValue;

  ExactSettingMatcher(String sValue) {
    _sValue = sValue;
  }

  public boolean matches(String sMatched) {
    return _sValue.equals(sMatched);
  }

  public String getMessage() {
    return NLS.getFormatted(Messages.EXACT_VALUE_EXPECTED_MSG, _sValue);
  }

}
