package com.ellelia.xtest.common.preferences;

/**
 * Key made of a base key and a trailing index, e.g. <code>authors.user3</code> (base
 * <code>authors.user</code>, index 3). A key without trailing digits has the index -1.
 */
public class IndexedKey {

  private final String _sBaseKey;
  private final int _index;

  /**
   * Splits the key into its base and its trailing index.
   */
  public IndexedKey(String sKey) {
    int end = sKey.length();
    int start = end;
    // Walks back over trailing digits. For example, "key007" gives base "key" and index 7, but
    // toString then gives "key7".
    while ((start > 0) && Character.isDigit(sKey.charAt(start - 1))) {
      start--;
    }
    int index = -1;
    if (start < end) {
      try {
        index = Integer.parseInt(sKey.substring(start));
      } catch (NumberFormatException e) {
        start = end;
      }
    }
    // An all-digit key such as "42" gives an empty base and index 42.
    _sBaseKey = sKey.substring(0, start);
    _index = index;
  }

  public IndexedKey(String sBaseKey, int index) {
    _sBaseKey = sBaseKey;
    _index = index;
  }

  public String getBaseKey() {
    return _sBaseKey;
  }

  /** @return the index, -1 if the key has none */
  public int getIndex() {
    return _index;
  }

  @Override
  public String toString() {
    return (_index < 0) ? _sBaseKey : _sBaseKey + _index;
  }
}
