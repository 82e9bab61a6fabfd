package com.ellelia.xtest.resource.api;

/**
 * An exception throw when an encountering a problem with a resource.
 */
public class ResourceException extends Exception {

  /**
   * Creates a new ResourceException for the given throwable.
   */
  public ResourceException( Throwable t ) {
    super( t );
  }

  /**
   * Generates a new ResourceException with the message sMessage;
   */
  public ResourceException( String sMessage ) {
    super( sMessage );
  }

  /**
   * Keeps both the message and the cause, so callers can report context without losing the
   * underlying failure.
   */
  public ResourceException( String sMessage, Throwable t ) {
    super( sMessage, t );
  }

  /**
   * Fixed serial id so serialized instances stay compatible while the class shape is unchanged.
   */
  private static final long serialVersionUID = -856854683271184647L;

}
