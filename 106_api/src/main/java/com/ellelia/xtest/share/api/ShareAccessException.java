/*
 * Checked exception for shared data that cannot be accessed; each constructor passes its message,
 * cause or both straight to Exception.
 */
package com.ellelia.xtest.share.api;

/**
 * Exception thrown when shared data cannot be accessed.
 */
@SuppressWarnings("boxing")
public class ShareAccessException extends Exception {
  /**
   * A fixed serialization id lets serialized instances stay readable while the class's shape stays
   * compatible.
   */
  static final long serialVersionUID = -318994124224948L;

  public ShareAccessException( Throwable cause ) {
    super( cause );
  }

  public ShareAccessException( String message, Throwable cause ) {
    super( message, cause );
  }

  public ShareAccessException( String message ) {
    super( message );
  }
}
