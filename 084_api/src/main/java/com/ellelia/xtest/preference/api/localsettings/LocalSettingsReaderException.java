/*
 * Signals a failure while reading local settings; code that catches LocalSettingsException also
 * catches it.
 */
package com.ellelia.xtest.preference.api.localsettings;

public class LocalSettingsReaderException extends LocalSettingsException {

  private static final long serialVersionUID = -3439827811638612908L;

  public LocalSettingsReaderException(String message) {
    super(message);
  }

  public LocalSettingsReaderException(String message, Throwable cause) {
    super(message, cause);
  }
}
