package com.ellelia.xtest.testassist.api.model;

/**
 * Thrown when the model of the tested code cannot be queried; created either from a message or
 * by wrapping the cause.
 */
public class ModelException extends Exception {

  private static final long serialVersionUID = 1L;

  public ModelException( String sMessage ) {
    super( sMessage );
  }

  /**
   * The message becomes the cause's toString(), as with Exception(Throwable).
   */
  public ModelException( Exception cause ) {
    super( cause );
  }

  public ModelException( String sMessage, Throwable cause ) {
    super( sMessage, cause );
  }
}
