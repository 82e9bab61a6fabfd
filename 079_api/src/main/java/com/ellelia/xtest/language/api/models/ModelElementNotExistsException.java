package com.ellelia.xtest.language.api.models;

import com.ellelia.xtest.language.api.LanguageModelException;

/**
 * Thrown when a language element described by a stored model does not exist in the project.
 */
public class ModelElementNotExistsException extends LanguageModelException {

  private static final long serialVersionUID = 1L;

  /**
   * Carries only a message; no cause is kept.
   */
  public ModelElementNotExistsException( String sMessage ) {
    super( sMessage );
  }
}
