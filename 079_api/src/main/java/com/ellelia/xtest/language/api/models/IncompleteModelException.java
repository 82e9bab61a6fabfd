package com.ellelia.xtest.language.api.models;

/**
 * Thrown when a model lacks a required part.
 */
public class IncompleteModelException extends ModelException {

  /**
   * Fixed serialization version; changing it stops earlier serialized instances from reading back.
   */
  private static final long serialVersionUID = 1L;

  public IncompleteModelException( String sMessage ) {
    super( sMessage );
  }
}
