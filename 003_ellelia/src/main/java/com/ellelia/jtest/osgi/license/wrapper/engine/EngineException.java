package com.ellelia.jtest.osgi.license.wrapper.engine;

/**
 * Thrown when an engine cannot be created, installed or closed.
 */
public class EngineException extends Exception {

  private static final long serialVersionUID = 1L;

  public EngineException( String message ) {
    super( message );
  }

  public EngineException( String message, Throwable cause ) {
    super( message, cause );
  }

  /**
   * As with Exception(Throwable), the message is the cause's toString.
   */
  public EngineException( Throwable cause ) {
    super( cause );
  }
}
