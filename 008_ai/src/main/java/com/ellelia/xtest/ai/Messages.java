/*
 * Declares the localized message strings of the AI client. The fields start out null and are left
 * for NLS.initMessages to set, which runs once when the class loads.
 */
package com.ellelia.xtest.ai;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  static {
    // Runs once before any field is read through the class, so no message is read before
    // initialization has been attempted.
    NLS.initMessages(Messages.class);
  }

  /**
   * The fields are public, but the class is package-private, so only code in this package can
   * reach them.
   */
  public static String AUTHORIZATION_FAILED_INCORRECT_API_KEY;
  public static String AUTHORIZATION_FAILED_INCORRECT_API_KEY_PREF;
  public static String AUTHORIZATION_FAILED_INVALID_ORGANIZATION;
  public static String AUTHORIZATION_FAILED_INVALID_ORGANIZATION_PREF;
  public static String INTERNAL_SERVER_ERROR;
  public static String UNKNOWN_HOST_ERROR;
  public static String SECURE_CONNECTION_ERROR;
  public static String RATE_LIMIT_EXCEEDED;
  public static String QUOTA_EXCEEDED;
  public static String CHAT;
  public static String EMBEDDING;
  public static String MISSCONFIGURED_URL_MODEL;
  public static String MISSCONFIGURED_URL_MODEL_PREF;
  public static String MISSCONFIGURED_AZURE_RESOURCE_NAME;
  public static String MISSCONFIGURED_AZURE_RESOURCE_NAME_PREF;
  public static String MISSCONFIGURED_AZURE_RESOURCE_NAME_NO_HOST;
  public static String MISSCONFIGURED_AZURE_RESOURCE_NAME_NO_HOST_PREF;
  public static String MISSCONFIGURED_AZURE_DEPLOYMENT_ID;
  public static String MISSCONFIGURED_AZURE_DEPLOYMENT_ID_PREF;
  public static String MISSCONFIGURED_AZURE_URL_ERROR;
  public static String MISSCONFIGURED_AZURE_URL_ERROR_PREF;
  public static String MISSCONFIGURED_URL_ERROR;
  public static String MISSCONFIGURED_URL_ERROR_PREF;
  public static String MISSCONFIGURED_LLM_PROVIDER;
  public static String MISSCONFIGURED_LLM_PROVIDER_PREF;
  public static String MISSCONFIGURED_AZURE_LLM_PROVIDER;
  public static String MISSCONFIGURED_AZURE_LLM_PROVIDER_PREF;
  public static String DISABLED_LLM_PROVIDER;
  public static String MODEL_DOES_NOT_SUPPORT_THIS_FEATURE;
  public static String MODEL_DOES_NOT_SUPPORT_THIS_FEATURE_PREF;
  public static String UNABLE_TO_CONNECT;
  public static String ACCESS_DENIED;
  public static String REQUEST_TOO_BIG;
  public static String REQUEST_JOB_CANCELLED;
  public static String EXCEEDED_MAXIMUM_ALLOWED_LENGHT;
  public static String NO_RESULT_ERROR;
  public static String EXECUTING_QUERY_ERROR;

  /**
   * Private so that the class serves only as a static holder of message fields.
   */
  private Messages() {
  }
}
