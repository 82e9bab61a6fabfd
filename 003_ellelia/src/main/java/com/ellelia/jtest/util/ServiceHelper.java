package com.ellelia.jtest.util;

/**
 * Helpers for calling services.
 */
public final class ServiceHelper {

  private ServiceHelper() {}

  /**
   * Reports an error thrown by a service, so the caller can go on without it.
   *
   * @param service the service that failed
   * @param thr the error
   */
  public static void reportErrorInService( Object service, Throwable thr ) {
    // A null service is reported as "null" rather than dereferenced, so this line does not throw.
    String sService = service != null ? service.getClass().getName() + " (" + service + ")" : "null"; //$NON-NLS-1$ //$NON-NLS-2$
    Logger.getLogger().error( "Error in service " + sService, thr ); //$NON-NLS-1$
  }
}
