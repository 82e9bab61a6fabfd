package com.ellelia.xtest.preference.api.localsettings;

/**
 * An exception thrown by the LocalSettings class to indicate something went wrong
 * while processing.
 */
public class LocalSettingsException extends Exception {

  /**
   * Fixed version id keeps serialized forms compatible across builds.
   */
  private static final long serialVersionUID = -1734711994810934602L;

  /**
   * Message should say what failed, as it may be shown to the user directly.
   */
  public LocalSettingsException(String sMessage) {
    super(sMessage);
  }

  public LocalSettingsException(String message, Throwable cause) {
    super(message, cause);
  }

}
