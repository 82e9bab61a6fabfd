package com.ellelia.xtest.cbt.license;

/**
 * Thrown when a licensing engine cannot be created, loaded or stopped.
 */
public class EngineException extends Exception {

  private static final long serialVersionUID = 1L;

  public EngineException( String message ) {
    super( message );
  }

  /**
   * The message becomes cause.toString(), or null for a null cause.
   */
  public EngineException( Throwable cause ) {
    super( cause );
  }

}
