package com.ellelia.xtest.common.preferences;

/**
 * General preferences: the user name.
 */
public interface IGeneralPreferences extends IPreferences {

  String PREFERENCES_ID = "general.preferences.id"; //$NON-NLS-1$

  /**
   * @return the configured user name, or the system user name if none is set
   */
  String getUserName();

  void addGeneralPreferencesListener(IGeneralPreferencesListener listener);

  boolean removeGeneralPreferencesListener(IGeneralPreferencesListener listener);
}
