package com.ellelia.xtest.cbt.license.osgi;

/**
 * Checks the change based testing license. Offered through {@link LicenseClientFactory}, a service of the engine's
 * OSGi framework; this package is shared between the host and the framework's bundles.
 */
public interface LicenseClient {

  /**
   * Verifies that the required features are licensed, activating a license if needed.
   *
   * @return <code>true</code> if licensing is sufficient, otherwise <code>false</code>
   * @throws ServiceAccessException if a required service is unavailable
   */
  boolean checkLicense() throws ServiceAccessException;

  /**
   * @return the service context the client checks the license in. Its type comes from the engine's bundles, which
   *         the host does not share, so it is declared here as a plain object.
   */
  Object getContext();

}
