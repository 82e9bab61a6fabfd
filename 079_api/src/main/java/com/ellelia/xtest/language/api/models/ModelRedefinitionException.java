package com.ellelia.xtest.language.api.models;

/**
 * Thrown when a model defines the same thing twice (the same aspect of a method, the same model
 * attribute of an element).
 */
public class ModelRedefinitionException extends ModelException {

  private static final long serialVersionUID = 1L;

  /**
   * addMethod throws this when the pattern already has a descriptor for the aspect.
   */
  public ModelRedefinitionException( String sMessage ) {
    super( sMessage );
  }
}
