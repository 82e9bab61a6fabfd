package com.ellelia.xtest.results.xapi;

/**
 * Thrown when results cannot be stored, read or processed.
 */
public class ResultsException extends Exception {

  /**
   * Fixed serial version. Change it only when the serialized form changes incompatibly.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @param sMessage the error message
   */
  public ResultsException( String sMessage ) {
    super( sMessage );
  }

  /**
   * @param cause the cause
   */
  public ResultsException( Throwable cause ) {
    super( cause );
  }

  /**
   * @param sMessage the error message
   * @param cause the cause
   */
  public ResultsException( String sMessage, Throwable cause ) {
    super( sMessage, cause );
  }

}
