package com.ellelia.xtest.common.locations;

/**
 * Thrown when a stored location cannot be read or matched to a testable input.
 */
public class LocationsException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * This is a checked exception, so callers of createTestableInput or a matcher must handle an
   * unusable location.
   */
  public LocationsException( String sMessage ) {
    super( sMessage );
  }

  public LocationsException( String sMessage, Throwable cause ) {
    super( sMessage, cause );
  }

  public LocationsException( Throwable cause ) {
    super( cause );
  }
}
