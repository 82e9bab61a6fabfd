package com.ellelia.xtest.common.preferences;

/**
 * Told when the user name of the general preferences changes.
 */
public interface IGeneralPreferencesListener {

  /**
   * Receives the user name after the change.
   */
  void userNameChanged(String sUserName);
}
