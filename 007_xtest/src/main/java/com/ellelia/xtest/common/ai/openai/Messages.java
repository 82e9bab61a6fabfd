/*
 * Holds the message strings of the OpenAI client code as public static String fields, handed to
 * the inherited NLS initMessages in the static initializer. Most messages come in pairs, where the
 * _PREF field sits beside a base field of the same name. Other code reads the fields directly, so
 * a field must not be renamed on its own.
 */
package com.ellelia.xtest.common.ai.openai;

import com.ellelia.xtest.common.nls.NLS;

@SuppressWarnings("PMD.MissingSerialVersionUID")
final public class Messages extends NLS
{
  public static String AUTHORIZATION_FAILED;/*<UNTRANSLATED/>*/
  public static String AUTHORIZATION_FAILED_PREF;/*<UNTRANSLATED/>*/
  public static String AUTHORIZATION_FAILED_AZURE;// <UNTRANSLATED/>
  public static String AUTHORIZATION_FAILED_AZURE_PREF;/*<UNTRANSLATED/>*/

  public static String AUTHORIZATION_FAILED_INCORRECT_API_KEY;/*<UNTRANSLATED/>*/
  public static String AUTHORIZATION_FAILED_INCORRECT_API_KEY_PREF;/*<UNTRANSLATED/>*/
  public static String AUTHORIZATION_FAILED_INVALID_ORGANIZATION;/*<UNTRANSLATED/>*/
  public static String AUTHORIZATION_FAILED_INVALID_ORGANIZATION_PREF;/*<UNTRANSLATED/>*/
  public static String INTERNAL_SERVER_ERROR;/*<UNTRANSLATED/>*/
  public static String RATE_LIMIT_EXCEEDED;/*<UNTRANSLATED/>*/
  public static String QUOTA_EXCEEDED;/*<UNTRANSLATED/>*/
  public static String MISSCONFIGURED;/*<UNTRANSLATED/>*/
  public static String MISSCONFIGURED_PREF;/*<UNTRANSLATED/>*/
  public static String MISSCONFIGURED_AZURE_RESOURCE_NAME;// <UNTRANSLATED/>
  public static String MISSCONFIGURED_AZURE_RESOURCE_NAME_PREF;/*<UNTRANSLATED/>*/
  public static String MISSCONFIGURED_AZURE_RESOURCE_NAME_NO_HOST; // <UNTRANSLATED/>

  public static String MISSCONFIGURED_AZURE_RESOURCE_NAME_NO_HOST_PREF; /*<UNTRANSLATED/>*/
  public static String MISSCONFIGURED_AZURE_DEPLOYMENT_ID;/*<UNTRANSLATED/>*/
  public static String MISSCONFIGURED_AZURE_DEPLOYMENT_ID_PREF;/*<UNTRANSLATED/>*/
  public static String MISSCONFIGURED_AZURE_URL_ERROR; // <UNTRANSLATED/>

  public static String MISSCONFIGURED_AZURE_URL_ERROR_PREF; /*<UNTRANSLATED/>*/
  /**
   * Message of the AIException that OpenAIAutoRetry.execute throws when the Callable fails with
   * anything that is not an AIException.
   */
  public static String UNABLE_TO_CONNECT;/*<UNTRANSLATED/>*/
  public static String REQUEST_TOO_BIG;/*<UNTRANSLATED/>*/
  /**
   * Message of the AIException thrown by OpenAIChatClientFactory when the preferences report the
   * feature as disabled.
   */
  public static String DISABLED_OPENAI;

  static {
    // Runs once, when the class is first used, so the fields are set before any caller reads them.
    initMessages(Messages.class);
  }
  private Messages()
  {
    // Prevent from instatiation
  }
}
