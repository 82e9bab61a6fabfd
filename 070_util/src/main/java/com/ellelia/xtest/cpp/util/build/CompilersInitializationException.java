package com.ellelia.xtest.cpp.util.build;

/**
 * Thrown when the compiler configurations cannot be loaded.
 */
public class CompilersInitializationException extends Exception {

  /**
   * Keep unchanged unless the serialized form of the class changes.
   */
  private static final long serialVersionUID = 1L;

  public CompilersInitializationException( String sMessage ) {
    super( sMessage );
  }

  public CompilersInitializationException( String sMessage, Throwable cause ) {
    super( sMessage, cause );
  }
}
