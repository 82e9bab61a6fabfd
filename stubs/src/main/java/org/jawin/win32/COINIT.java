/*
 * Stands in for the Jawin Windows COM bridge (org.jawin), which no registry serves. COM does not exist outside
 * Windows, so initializing COM or creating a COM object fails with a COMException; only the members that the
 * callers use are offered.
 */
package org.jawin.win32;

/** Flags of CoInitializeEx. */
public interface COINIT {
  int APARTMENTTHREADED = 0x2;
  int MULTITHREADED = 0x0;
  int DISABLE_OLE1DDE = 0x4;
  int SPEED_OVER_MEMORY = 0x8;
}
