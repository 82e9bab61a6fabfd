package com.ellelia.xtest.lic.client.internal.validator.network;

/**
 * Collection of constants for the License Server.
 */
public interface ILicenseServerConstants
{

  /**
   * The key representing info version in LS response
   */
  String INFO_VERSION_KEY = "info_version";

  /**
   * The key representing company name in LS response
   */
  String COMPANY_NAME_KEY = "company";

  /**
   * The key representing deactivated startup flag in LS response
   */
  String START_DEACTIVATED_KEY = "startDeactivated";

  /**
   * The key representing server public key in LS response
   */
  String SERVER_PUBLIC_KEY = "key";

  /**
   * The name of the request parameter in HTTP request sent to License Server.
   */
  String REQUEST_PARAM_NAME = "request";

  /**
   * The root of License Server REST APIs.
   */
  String LICENSESERVER_API_ROOT_PATH = "licenseserver/api/";
}
