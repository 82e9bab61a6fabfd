package com.ellelia.jtest.parser.api.exception;

/**
 * Thrown when the source is too big to be parsed.
 */
public class BigFileException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Callers of getVariableDeclaration handle this separately from ParseException.
   */
  public BigFileException( String message ) {
    super( message );
  }

  public BigFileException( String message, Throwable cause ) {
    super( message, cause );
  }
}
