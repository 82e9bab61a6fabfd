/*
 * Supplies the default license definition provider as a new XtestLicenseDefinitionProvider
 * instance.
 */
package com.ellelia.xtest.lic.client.internal.service;

import com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider;

public class LicClientDefinitionProvider {

  /**
   * Get default service definition. 
   */
  public static ILicenseDefinitionProvider getLicenseDefinitionProvider() {
    // Each call builds a fresh provider, so separate callers get separate objects.
    return new XtestLicenseDefinitionProvider();
  }
}
