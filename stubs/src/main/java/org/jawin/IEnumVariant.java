/*
 * Stands in for the Jawin Windows COM bridge (org.jawin), which no registry serves. COM does not exist outside
 * Windows, so initializing COM or creating a COM object fails with a COMException; only the members that the
 * callers use are offered.
 */
package org.jawin;

/** A COM enumerator of VARIANTs. */
public class IEnumVariant extends IUnknown {

  /** Fetches up to count elements into the array; @return the number fetched */
  public int Next( int count, Object[] elements ) throws COMException {
    throw COMException.unavailable( "IEnumVARIANT.Next" );
  }
}
