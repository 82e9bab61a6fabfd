package com.ellelia.xtest.cbt.license.osgi;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Creates license clients; registered as a service by the license client bundle.
 */
public interface LicenseClientFactory {

  /**
   * Creates a license client for the change based testing feature.
   *
   * @param workingDir writable directory for the license data
   * @param settingsFiles settings files to merge, in order (later files override earlier ones); unreadable ones are
   *          skipped
   * @return the license client
   * @throws IOException if a settings file cannot be read
   * @throws ServiceAccessException if a required service is unavailable
   */
  LicenseClient createClient( Path workingDir, Path... settingsFiles ) throws IOException, ServiceAccessException;

}
