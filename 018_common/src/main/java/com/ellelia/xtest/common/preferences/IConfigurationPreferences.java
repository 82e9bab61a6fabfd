package com.ellelia.xtest.common.preferences;

/**
 * Locations of test configurations, rules, rule documentation and local suppressions.
 */
public interface IConfigurationPreferences extends IPreferences {

  /**
   * Identifier of this preference kind; it is distinct from general.preferences.id and
   * techsupport.preferences.id.
   */
  String PREFERENCES_ID = "configuration.preferences.id"; //$NON-NLS-1$

  /** @return whether the rule documentation is taken from the server (no local location set) */
  boolean isRemoteRuleDoc();

  String getRuleDocLocation();

  String getUserConfigsLocation();

  String getUserCustomRulesLocation();

  /** @return the folder of user configurations kept in the local storage */
  String getInternalUserConfigsLocation();

  String getDefaultActiveTestConfigurationUrl();

  String getLocalSuppressionsLocation();

  /** Sets the engine whose configurations are meant. */
  void setCurrentEngineId(String engineId);
}
