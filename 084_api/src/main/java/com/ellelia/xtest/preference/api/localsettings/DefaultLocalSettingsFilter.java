/*
 * Sorts a local settings key into one of three results: an exact listed key is accepted, a key
 * that only starts with a listed prefix is reported invalid, and any other key is not accepted.
 */
package com.ellelia.xtest.preference.api.localsettings;

import java.util.Collection;
import java.util.Collections;

public class DefaultLocalSettingsFilter implements ILocalSettingsFilter {
  private final Collection<String> _acceptedKeys;
  private final Collection<String> _acceptedPrefixes;

  public DefaultLocalSettingsFilter(Collection<String> acceptedKeys) {
    this(acceptedKeys, Collections.EMPTY_LIST);
  }

  public DefaultLocalSettingsFilter(Collection<String> acceptedKeys, Collection<String> acceptedPrefixes) {
    _acceptedKeys = acceptedKeys;
    _acceptedPrefixes = acceptedPrefixes;
  }

  public FilterResult accepts(String sLocalSettingsKey) {
    if (_acceptedKeys.contains(sLocalSettingsKey)) {
      return ACCEPTED;
    } else if (_acceptedPrefixes == null || _acceptedPrefixes.size() == 0) {
      return NOTACCEPTED;
    } else {
      boolean bHasAcceptedPrefix = false;
      for (String sPrefix : _acceptedPrefixes) {
        if (sLocalSettingsKey.startsWith(sPrefix)) {
          bHasAcceptedPrefix = true;
          break;
        }
      }
      // Example: with keys {a.b} and prefix "a.", key "a.c" gives INVALID, while "x.y" gives
      // NOTACCEPTED.
      return bHasAcceptedPrefix ? INVALID : NOTACCEPTED;
    }
  }


}
