package com.ellelia.xtest.reports;

/**
 * Checked exception for report generation failures, often wrapping a lower-level cause.
 */
public class ReportException extends Exception {
  
  /**
   * A generated serial version UID for backward compatible serialization. 
   */
  private static final long serialVersionUID = 5741165163773539789L;

  /**
   * Creates a new exception wrapping the cause. 
   * 
   * @param te wrapped exception.
   */
  public ReportException( final Throwable te ) {
    super( te );
  }

  /**
   * Creates an exception with a message only and no cause.
   */
  public ReportException( final String sMessage ) {
    super( sMessage );
  }

  /**
   * Creates a new exception wrapping the cause with the message.
   * 
   * @param sMessage the exception message.
   * @param te the exception cause.
   */
  public ReportException( final String sMessage, final Throwable te ) {
    super(sMessage, te);
  }

}
