package com.ellelia.xtest.language.api;

/**
 * Thrown when the language model cannot provide the requested information.
 */
public class LanguageModelException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Error from the language model with only a message.
   */
  public LanguageModelException( String sMessage ) {
    super( sMessage );
  }

  /**
   * Wraps the cause; Throwable then uses the cause's toString as the message.
   */
  public LanguageModelException( Throwable cause ) {
    super( cause );
  }

  public LanguageModelException( String sMessage, Throwable cause ) {
    super( sMessage, cause );
  }
}
