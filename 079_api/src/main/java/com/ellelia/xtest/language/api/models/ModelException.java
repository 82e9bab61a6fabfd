package com.ellelia.xtest.language.api.models;

/**
 * Thrown when a model is not valid.
 */
public class ModelException extends Exception {

  private static final long serialVersionUID = 1L;

  public ModelException( String sMessage ) {
    super( sMessage );
  }

  /**
   * readModels uses this to keep the parse failure as the cause.
   */
  public ModelException( String sMessage, Throwable cause ) {
    super( sMessage, cause );
  }
}
