/*
 * Stands in for the Jawin Windows COM bridge (org.jawin), which no registry serves. COM does not exist outside
 * Windows, so initializing COM or creating a COM object fails with a COMException; only the members that the
 * callers use are offered.
 */
package org.jawin;

import java.util.HashMap;
import java.util.Map;

/** Registry of the proxy classes of COM interfaces. */
public class IdentityManager {

  private static final Map<GUID, Class<?>> PROXIES = new HashMap<GUID, Class<?>>();

  /** @return a token that identifies the registered interface */
  public static synchronized int registerProxy( GUID iid, Class<?> proxyClass ) {
    PROXIES.put( iid, proxyClass );
    return PROXIES.size();
  }
}
