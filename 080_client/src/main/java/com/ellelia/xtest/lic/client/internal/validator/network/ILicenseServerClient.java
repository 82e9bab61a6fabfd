package com.ellelia.xtest.lic.client.internal.validator.network;

import com.ellelia.xtest.lic.client.internal.LicenseResult;

import java.io.IOException;

/**
 * Defines the interface of the client for the License Server.
 */
public interface ILicenseServerClient {

  /**
   * Retrieves and returns LicenseServer version number
   * 
   * @return String instance with LicenseServer version number
   * 
   * @throws IOException if an I/O exception occurs
   */
  public String getServerVersion() throws IOException;
  
  /**
   * Returns name of the company based on company name stored in License Server.
   * 
   * @return name of the company based on company name stored in License Server.
   */
  String getCompanyName();

  /**
   * Returns information if the start of product is deactivated.
   * 
   * @return true if the start of product is deactivated.
   */
  boolean getStartDeactivated();

  /**
   * Asks license server for a license for given tool ID, major and minor public numbers. Returns LicenseResult with
   * received data.
   * 
   * @return license result based on retrieved data
   */
  LicenseResult getLicense(
    int toolId,
    String sFeatureName,
    int major,
    int minor,
    String sClientId );

  /**
   * Same as the single-feature form, but asks for several features in one request.
   */
  LicenseResult getLicense(
    int toolId,
    String[] asFeatureNames,
    int major,
    int minor,
    String sClientId );

  /**
   * Returns assigned license.
   * 
   * @return assigned license.
   */
  LicenseResult borrowLicense(int toolId,
                              String sFeatureName,
                              int major,
                              int minor,
                              String sClientId,
                              long durationInMinutes);

  /**
   * Same as the single-feature borrow, but for several features at once.
   */
  LicenseResult borrowLicense(int toolId,
                              String[] asFeatureNames,
                              int major,
                              int minor,
                              String sClientId,
                              long durationInMinutes);

  /**
   * Returns previously obtained licenses for the given features to the server.
   */
  LicenseResult releaseLicense(int toolId,
                               String[] asFeatureNames,
                               int major,
                               int minor,
                               String sClientId);
}
