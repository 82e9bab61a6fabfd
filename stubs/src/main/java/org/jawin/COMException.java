/*
 * Stands in for the Jawin Windows COM bridge (org.jawin), which no registry serves. COM does not exist outside
 * Windows, so initializing COM or creating a COM object fails with a COMException; only the members that the
 * callers use are offered.
 */
package org.jawin;

/** A failed COM call with its HRESULT. */
public class COMException extends Exception {

  private static final long serialVersionUID = 1L;

  /** REGDB_E_CLASSNOTREG: the COM class is not registered. */
  public static final int CLASS_NOT_REGISTERED = 0x80040154;

  public int hresult;

  public COMException( String message ) {
    this( CLASS_NOT_REGISTERED, message );
  }

  public COMException( int hresult, String message ) {
    super( message );
    this.hresult = hresult;
  }

  public COMException( COMError error ) {
    super( error.getMessage(), error );
    this.hresult = CLASS_NOT_REGISTERED;
  }

  static COMException unavailable( String what ) {
    return new COMException( "COM: " + what + " is not available on this platform [no COM runtime]" );
  }
}
