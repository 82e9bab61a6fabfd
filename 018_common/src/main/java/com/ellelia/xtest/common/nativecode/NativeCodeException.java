/*
 * Checked exception that the native helpers throw after catching any Throwable from a native
 * method call.
 */
package com.ellelia.xtest.common.nativecode;

public class NativeCodeException extends Exception {

  //////////
  // PUBLIC

  /** Constructor */
  public NativeCodeException( String sMessage ) {
    super( sMessage );
  }

  /** Constructor */
  public NativeCodeException( String sMessage, Throwable cause ) {
    super( sMessage, cause );
  }

  /** Constructor */
  public NativeCodeException( Throwable cause ) {
    // The helpers use this wrapping form; when the cause is non-null, the message becomes the
    // cause's toString.
    super( cause );
  }


  ///////////
  // PRIVATE

  /** serial version id */
  private static final long serialVersionUID = 9037581074663207350L;

}
