package com.ellelia.xtest.common.preferences;

/**
 * General preferences: the user name.
 */
public interface IGeneralPreferences extends IPreferences {

  /**
   * @return the configured user name, or the system user name if none is set
   */
  String getUserName();

  void addGeneralPreferencesListener(IGeneralPreferencesListener listener);

  boolean removeGeneralPreferencesListener(IGeneralPreferencesListener listener);
}
