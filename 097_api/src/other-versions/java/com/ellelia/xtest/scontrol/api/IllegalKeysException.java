/*
 * Reports missing required and optional keys as an IllegalArgumentException whose message names
 * only the required keys. Several exceptions can be merged into one: the list constructor joins
 * each one's required keys and each one's optional keys, in list order.
 */
package com.ellelia.xtest.scontrol.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IllegalKeysException extends IllegalArgumentException {
  private static final long serialVersionUID = 1762241684746143735L;

  private final String[] _missingKeys;
  private final String[] _missingOptKeys;

  public IllegalKeysException(String... sMissingKeys) {
    this(sMissingKeys, new String[0]);
  }


  public IllegalKeysException(String[] missingKeys, String[] missingOptKeys) {
    // The message comes from the required keys alone and is built before the fields are set; a
    // null array throws NullPointerException inside getMessage.
    super(getMessage(missingKeys));
    _missingKeys = missingKeys;
    _missingOptKeys = missingOptKeys;
  }

  public IllegalKeysException(List<IllegalKeysException> exceptions) {
    this(getKeys(exceptions), getOptKeys(exceptions));
  }

  public String[] getMissingKeys() {
    return _missingKeys;
  }

  public String[] getMissingOptKeys() {
    return (_missingOptKeys != null) ? _missingOptKeys : new String[0];
  }

  private static String[] getKeys(List<IllegalKeysException> exceptions) {
    List<String> keysList = new ArrayList<String>();
    for (IllegalKeysException e : exceptions) {
      keysList.addAll(Arrays.asList(e.getMissingKeys()));
    }
    return keysList.toArray(new String[keysList.size()]);
  }

  private static String[] getOptKeys(List<IllegalKeysException> exceptions) {
    List<String> keysList = new ArrayList<String>();
    for (IllegalKeysException e : exceptions) {
      keysList.addAll(Arrays.asList(e.getMissingOptKeys()));
    }
    return keysList.toArray(new String[keysList.size()]);
  }

  /**
   * For example, keys {"a", "b"} give "Missing required keys: a, b", and an empty array leaves
   * nothing after the colon and space.
   */
  private static String getMessage(String[] missingKeys) {
    StringBuilder sb = new StringBuilder();
    sb.append("Missing required keys: "); //$NON-NLS-1$
    for (int i = 0; i < missingKeys.length; i++) {
      sb.append(missingKeys[i]);
      if (i < missingKeys.length - 1) {
        sb.append(", "); //$NON-NLS-1$
      }
    }
    return sb.toString();
  }
}
