package com.ellelia.xtest.common.preferences;

/**
 * General preferences: the user name and the usage reporting (telemetry) choice.
 */
public interface IGeneralPreferences extends IPreferences {

  /**
   * Identifier of this preference kind; it is distinct from the configuration and technical
   * support identifiers.
   */
  String PREFERENCES_ID = "general.preferences.id"; //$NON-NLS-1$

  /**
   * @return the configured user name, or the system user name if none is set
   */
  String getUserName();

  /**
   * The listeners are told of user name changes.
   */
  void addGeneralPreferencesListener(IGeneralPreferencesListener listener);

  boolean removeGeneralPreferencesListener(IGeneralPreferencesListener listener);

  /**
   * @return whether the user has already answered the question about usage reporting (telemetry)
   */
  boolean wasUserAskedForTelemetry();

  void setUserAlreadyAskedForTelemetry(boolean bAsked);

  /**
   * Stores the user's choice under the usage reporting setting that the telemetry reporter reads.
   */
  void setTelemetryEnabled(boolean bEnabled);
}
