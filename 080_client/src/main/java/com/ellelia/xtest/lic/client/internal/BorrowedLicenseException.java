package com.ellelia.xtest.lic.client.internal;

/**
 * Exception occuring in case of failure in borrowing license operations.
 */
public class BorrowedLicenseException extends Exception {

  private static final long serialVersionUID = -357902516128652110L;

  /**
   * Thrown for borrow store, save or load failures; the message or cause carries the detail.
   */
  public BorrowedLicenseException( String s ) {
    super( s );
  }

  public BorrowedLicenseException( String s, Throwable throwable ) {
    super( s, throwable );
  }

  public BorrowedLicenseException( Throwable throwable ) {
    super( throwable );
  }

}
