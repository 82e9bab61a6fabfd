/*
 * Stands in for the Jawin Windows COM bridge (org.jawin), which no registry serves. COM does not exist outside
 * Windows, so initializing COM or creating a COM object fails with a COMException; only the members that the
 * callers use are offered.
 */
package org.jawin;

/** A reference to a COM object through one interface. */
public class COMPtr extends IUnknown {

  public COMPtr() {
  }

  /** Creates the COM object of the given ProgID. */
  public COMPtr( String progid, GUID iid ) throws COMException {
    throw COMException.unavailable( "CoCreateInstance(" + progid + ")" );
  }

  /** Creates the COM object of the given class id. */
  public COMPtr( GUID clsid, GUID iid ) throws COMException {
    throw COMException.unavailable( "CoCreateInstance(" + clsid + ")" );
  }

  /** Refers to the same object as the given reference. */
  public COMPtr( COMPtr other ) throws COMException {
  }

  /** Takes over the reference held by the given pointer. */
  public void stealUnknown( COMPtr other ) {
  }
}
