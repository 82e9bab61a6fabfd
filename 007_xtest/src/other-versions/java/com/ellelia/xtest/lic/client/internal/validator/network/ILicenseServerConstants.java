package com.ellelia.xtest.lic.client.internal.validator.network;

/**
 * Provides an interface with constants used in communication with License Server.
 */
public interface ILicenseServerConstants {

  /**
   * [OUTPUT] Key used in server reponse for version information.
   */
  String INFO_VERSION_KEY = "info_version"; //$NON-NLS-1$
  /**
   * [OUTPUT] Key used in server response for company information.
   */
  String COMPANY_NAME_KEY = "company"; //$NON-NLS-1$
  /**
   * [OUTPUT] Key used in server response for startDeactivated information.
   */
  String START_DEACTIVATED_KEY = "startDeactivated"; //$NON-NLS-1$
  /**
   * [OUTPUT] Key used in server response for public key used.
   */
  String SERVER_PUBLIC_KEY = "key"; //$NON-NLS-1$

  /**
   * [INPUT] Name of parameter with request text.
   */
  String REQUEST_PARAM_NAME = "request"; //$NON-NLS-1$

}
