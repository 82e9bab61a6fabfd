package com.ellelia.xtest.cpp.util.build;

/**
 * Thrown when the compiler configuration (compiler family pattern) given for a run cannot be used.
 */
public class InvalidCompilerConfigException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Why the compiler configuration cannot be used.
   */
  public enum InvalidCompilerConfigReason {
    /** No compiler configuration given. */
    COMPILER_NOT_SET,
    /** The compiler configuration pattern is malformed. */
    INVALID_CONFIGURATION_DETECTED,
    /** The pattern names a compiler configuration that does not exist. */
    UNKNWOWN_COMPILER_DETECTED
  }

  private final InvalidCompilerConfigReason _reason;

  /**
   * The reason lets callers branch on the kind of failure without parsing the message. It is not
   * checked for null.
   */
  public InvalidCompilerConfigException( InvalidCompilerConfigReason reason, String sMessage ) {
    super( sMessage );
    _reason = reason;
  }

  public InvalidCompilerConfigReason getReason() {
    return _reason;
  }
}
