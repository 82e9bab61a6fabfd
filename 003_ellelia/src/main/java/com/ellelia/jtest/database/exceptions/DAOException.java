package com.ellelia.jtest.database.exceptions;

/**
 * Thrown when the globals database cannot be read or written.
 */
public class DAOException extends Exception {

  /**
   * Exceptions are Serializable, and a fixed value keeps the serialized form stable.
   */
  private static final long serialVersionUID = 1L;

  public DAOException( String message ) {
    super( message );
  }

  public DAOException( String message, Throwable cause ) {
    super( message, cause );
  }

  public DAOException( Throwable cause ) {
    super( cause );
  }
}
