package com.ellelia.xtest.services.api.diagnostics;

import java.util.Collection;

/**
 * Provides info about installed bundles and registered services. Information returned from these methods is
 * later added to diagnostics file.
 *
 */
public interface IServicesDiagnosticsReporter {

  /**
   * @return Symbolic names of all installed bundles
   */
  Collection<String> getBundleNames();

  /**
   * @return an array of strings which represents registered services for the given bundle,
   * may be {@code null}.
   */
  String[] getRegisteredServices(String bundleName);
}
