package com.ellelia.xtest.configuration.api;

/**
 * Thrown when a test configuration or a rule description cannot be read or is not valid.
 */
public class ConfigurationException extends Exception {

  /**
   * A fixed value, so serialized instances stay readable as long as the fields do not change.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @param sMessage the error message
   */
  public ConfigurationException( String sMessage ) {
    super( sMessage );
  }

  /**
   * @param sMessage the error message
   * @param cause the cause
   */
  public ConfigurationException( String sMessage, Throwable cause ) {
    super( sMessage, cause );
  }

}
