/*
 * Recognizes keys made of a fixed base followed by an integer, and copies only those entries from
 * a Properties source or a preference store into a new Properties result. Store keys and local
 * settings keys use the same naming, so both recognition methods use one test.
 */
package com.ellelia.xtest.preference.api.localsettings;

import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

import java.util.Properties;

/**
 * Handles indexed keys, such as:<br>
 * <code>
 * key = pmd.java.skipped.<i>number</i> [0,1,2,3,4,5,...]
 * </code>
 */
public class IndexedKeyPatcher implements IKeyPatcher{
  private final String _sBaseKey;

  /**
   * @param sBaseKey example: "pmd.java.skipped."
   */
  public IndexedKeyPatcher(String sBaseKey) {
    _sBaseKey = sBaseKey;
  }

  /** {@inheritDoc} */
  public boolean isLocalsettingsKeyRecognized(String sLocalsettingsKey) {
    if(!sLocalsettingsKey.startsWith(_sBaseKey))
      return false;
    String sIndex = sLocalsettingsKey.substring(_sBaseKey.length());
    try {
      // The rest of the key after the base must parse as an int. With base "pmd.java.skipped.",
      // the key "pmd.java.skipped.3" matches, but "pmd.java.skipped." (empty rest) and
      // "pmd.java.skipped.x" do not.
      Integer.parseInt(sIndex);
      return true;
    } catch (NumberFormatException nfe) {
    }
    return false;
  }

  /** {@inheritDoc} */
  public boolean isStoreKeyRecognized(String sStoreKey) {
    return isLocalsettingsKeyRecognized(sStoreKey);
  }

  /** {@inheritDoc} */
  public Properties createPatchValue(Properties properties) {
    Properties result = new Properties();
    for(Object key : properties.keySet()) {
      String sKey = (String) key;
      if(isLocalsettingsKeyRecognized( sKey )) {
        result.setProperty( sKey, properties.getProperty( sKey));
      }
    }
    return result;
  }

  /** {@inheritDoc} */
  public Properties reversePatchValue(IParasoftPreferenceStore store) {
    Properties result = new Properties();
    for(String sKey : store.preferenceNames()) {
      if(isLocalsettingsKeyRecognized( sKey)) {
        result.setProperty( sKey, store.getString( sKey));
      }
    }
    return result;
  }
}
