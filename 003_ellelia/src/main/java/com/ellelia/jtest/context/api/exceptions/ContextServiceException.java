package com.ellelia.jtest.context.api.exceptions;

/**
 * Thrown when the testing context cannot be created.
 */
public class ContextServiceException extends Exception {

  /**
   * Fixed serial version; change it only when the serialized form has to change.
   */
  private static final long serialVersionUID = 1L;

  public ContextServiceException( String message ) {
    super( message );
  }

  public ContextServiceException( Throwable cause ) {
    super( cause );
  }

  public ContextServiceException( String message, Throwable cause ) {
    super( message, cause );
  }
}
