/*
 * Stands in for the Jawin Windows COM bridge (org.jawin), which no registry serves. COM does not exist outside
 * Windows, so initializing COM or creating a COM object fails with a COMException; only the members that the
 * callers use are offered.
 */
package org.jawin.win32;

import org.jawin.COMException;

/** The OLE32 entry points used to start and stop COM on a thread. */
public class Ole32 {

  public static void CoInitialize() throws COMException {
    throw new COMException( "COM: CoInitialize is not available on this platform [no COM runtime]" );
  }

  public static void CoInitialize( int flags ) throws COMException {
    CoInitialize();
  }

  public static void CoUninitialize() throws COMException {
    throw new COMException( "COM: CoUninitialize is not available on this platform [no COM runtime]" );
  }
}
