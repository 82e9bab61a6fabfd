package com.ellelia.xtest.flowanalysis.rules.presentation;

/**
 * Thrown when a violation cannot be presented (its path cannot be simulated again or described).
 */
public class PresentationException extends RuntimeException {

  /**
   * Exceptions are serializable; a fixed ID keeps the serialized form stable.
   */
  private static final long serialVersionUID = 1L;

  public PresentationException() {
    super();
  }

  public PresentationException( String sMessage ) {
    super( sMessage );
  }

  public PresentationException( String sMessage, Throwable cause ) {
    super( sMessage, cause );
  }
}
