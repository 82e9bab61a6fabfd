package com.ellelia.xtest.common;

/**
 * Thrown when a server answers with an API version that is no longer supported.
 */
public class DeprecatedVersionException extends ParasoftException {

  private static final long serialVersionUID = 1L;

  /**
   * The message is fixed; it does not carry the version that was refused.
   */
  public DeprecatedVersionException() {
    super("The server version is no longer supported.");
  }
}
