package com.ellelia.jtest.context.api.exceptions;

/**
 * Thrown when no data provider (project definition) is given, so the default testing context is used.
 */
public class NoDataProviderException extends ContextServiceException {

  private static final long serialVersionUID = 1L;

  /**
   * This is a subclass, so catching ContextServiceException also catches it.
   */
  public NoDataProviderException( String message ) {
    super( message );
  }
}
