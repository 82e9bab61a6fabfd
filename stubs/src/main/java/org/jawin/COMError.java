/*
 * Stands in for the Jawin Windows COM bridge (org.jawin), which no registry serves. COM does not exist outside
 * Windows, so initializing COM or creating a COM object fails with a COMException; only the members that the
 * callers use are offered.
 */
package org.jawin;

/** An unchecked failure of a COM call. */
public class COMError extends Error {

  private static final long serialVersionUID = 1L;

  public COMError( String message ) {
    super( message );
  }
}
