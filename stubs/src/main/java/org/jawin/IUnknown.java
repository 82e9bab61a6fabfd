/*
 * Stands in for the Jawin Windows COM bridge (org.jawin), which no registry serves. COM does not exist outside
 * Windows, so initializing COM or creating a COM object fails with a COMException; only the members that the
 * callers use are offered.
 */
package org.jawin;

/** A reference to a COM object. Without a COM runtime no reference is ever bound to an object. */
public class IUnknown {

  public IUnknown() {
  }

  public int getIIDToken() {
    return 0;
  }

  /** @return the object seen through the given interface */
  public Object queryInterface( Class<?> proxyClass ) throws COMException {
    throw COMException.unavailable( "QueryInterface" );
  }

  /** Releases the reference (nothing is bound here). */
  public void close() throws COMException {
  }
}
