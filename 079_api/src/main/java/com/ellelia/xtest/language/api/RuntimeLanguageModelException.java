package com.ellelia.xtest.language.api;

/**
 * Unchecked wrapper of {@link LanguageModelException}, used where the caller is sure the operation
 * cannot fail.
 */
public class RuntimeLanguageModelException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Takes only a LanguageModelException, which getCause returns.
   */
  public RuntimeLanguageModelException( LanguageModelException cause ) {
    super( cause );
  }
}
