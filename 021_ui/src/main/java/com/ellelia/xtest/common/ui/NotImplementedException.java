package com.ellelia.xtest.common.ui;

/**
 * Indicate some method which is not implemented.
 */
public class NotImplementedException extends RuntimeException {
  /**
   * Fixed serial version so serialized instances stay compatible.
   */
  private static final long serialVersionUID = -1;

  public NotImplementedException() {
    super();
  }

  public NotImplementedException( String sMessage ) {
    super( sMessage );
  }
}
