package com.ellelia.xtest.preference.api.localsettings;

import java.util.Collection;
import java.util.Collections;

/**
 * Default implementation of {@link ILocalSettingsFilter}.
 */
public class DefaultLocalSettingsFilter implements ILocalSettingsFilter {

  private final Collection<String> _acceptedKeys;
  private final Collection<String> _acceptedPrefixes;

  /**
   * Constructor.
   *
   * @param acceptedKeys Collection of preference keys to accept. Individual key is the exact key
   *                     to accept. It cannot contain '*' symbol. The collection cannot be null.
   */
  public DefaultLocalSettingsFilter(Collection<String> acceptedKeys) {
    this(acceptedKeys, Collections.EMPTY_LIST);
  }

  /**
   * Constructor.
   *
   * @param acceptedKeys Collection of preference keys to accept. Individual key is the exact key
   *                     to accept. It cannot contain '*' symbol. The collection cannot be null.
   * @param acceptedPrefixes Collection of preference keys prefixes to accept. The preference keys
   *                         prefixes are the beginning of the keys without trailing '*' symbol.
   *                         The collection can be null.
   */
  public DefaultLocalSettingsFilter(
    Collection<String> acceptedKeys, Collection<String> acceptedPrefixes) {
    _acceptedKeys = acceptedKeys;
    _acceptedPrefixes = acceptedPrefixes;
  }

  @Override
  public FilterResult accepts(String sLocalSettingsKey) {
    // An exact key match is checked first, so a key that is listed and also falls under a prefix
    // is ACCEPTED rather than INVALID.
    if (_acceptedKeys.contains(sLocalSettingsKey)) {
      return ACCEPTED;
    } else if (_acceptedPrefixes == null || _acceptedPrefixes.size() == 0) {
      return NOTACCEPTED;
    }
    boolean bHasAcceptedPrefix = false;
    for (String sPrefix : _acceptedPrefixes) {
      if (sLocalSettingsKey.startsWith(sPrefix)) {
        bHasAcceptedPrefix = true;
        break;
      }
    }
    // A key under an accepted prefix but not listed exactly is INVALID, meaning it is unknown
    // within a handled namespace. Keys outside every prefix are NOTACCEPTED and are left for other
    // filters.
    return bHasAcceptedPrefix ? INVALID : NOTACCEPTED;
  }
}
