package com.ellelia.jtest.parser.api.exception;

/**
 * Thrown when the source cannot be parsed.
 */
public class ParseException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Callers of getVariableDeclaration handle this separately from BigFileException.
   */
  public ParseException( String message ) {
    super( message );
  }

  public ParseException( String message, Throwable cause ) {
    super( message, cause );
  }
}
