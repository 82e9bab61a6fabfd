/*
 * Holds localized message texts for the DTP package as public static String fields. The static
 * initializer sets them up by passing this class to NLS.initMessages. Other classes in the
 * package, such as DtpUtil, read the fields directly, and some texts serve as templates for
 * NLS.getFormatted. The class is package-private and has only a private constructor, so it is
 * never instantiated.
 */
package com.ellelia.xtest.common.dtp;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS
{
  // PREVENT INSTANTIATION

  private Messages()
  {
    super();
  }

  // MESSAGES

  public static String DTP_EXPORTER_LABEL;

  public static String DTP_SERVICE_REGISTRY_DISABLED;
  public static String LOADING_DTP_SERVICES;
  public static String REGISTERED_SERVICES;
  public static String NO_AVAILABLE_SERVICES_FOUND;
  public static String USING_LAST_KNOWN_SERVICE_REGISTRY;
  public static String ERROR_READING_SERVICE_REGISTRY;
  public static String UNKNOWN_HOST;
  public static String UNAUTHORIZED;
  public static String CONNECTION_REFUSED;
  public static String BAD_URI_SYNTAX;
  public static String BAD_URL_SYNTAX;
  public static String DTP_MISSING_SERVICES;
  public static String URL_HTTP_PROTOCOL_WARNING;
  public static String DTP_AUTOCONF_DISABLED;
  public static String DTP_AUTOCONF_FINISHED;
  public static String DTP_SERVICES_NOT_AVAILABLE;
  public static String SETUP_READING_DTP;
  public static String ERROR_READING_DTP;
  public static String ERROR_READING_DTP_NO_EXPLANATION;
  public static String ERROR_READING_DTP_NO_URI;
  public static String SETTINGS_ALREADY_LOADED;
  public static String LOADING_SETTINGS_FROM;
  public static String LOADING_SETTINGS_SUCCESSFULL;
  public static String DEFAULT_PROJECT;

  public static String DTP_FAILED_BY_UNKNOWN_HOST;
  public static String DTP_FAILED_BY_SOCKET_TIMED_OUT;
  public static String DTP_FAILED_BY_OPERATION_TIMED_OUT;
  public static String DTP_OPERATION_FAILED;
  public static String DTP_OPERATION_FORBIDDEN;
  public static String DTP_OPERATION_UNAUTHORIZE;
  public static String DTP_OPERATION_FAILED_MISSING_RESOURCE;

  public static String DTP_CONNECTION_FAILED;
  public static String DTP_DEPRECATED;
  /**
   * Used as a template with one argument, the OIDC failure text, by DtpUtil.getDTPErrorMessage.
   */
  public static String DTP_CONNECTION_FAILED_WITH_REASON;

  public static String PUBLISHING_FAIL_NO_SERVICE;
  public static String PUBLISHING_TO_DTP_FOR_PROJECT;
  public static String PUBLISHING_TO_DTP;
  public static String DEFAULT_PROJECT_NAME;

  public static String TIMEOUT_WAS_EXCEEDED;

  public static String CRITICAL_PRIORITY;
  public static String HIGH_PRIORITY;
  public static String MEDIUM_PRIORITY;
  public static String LOW_PRIORITY;
  public static String NOT_DEFINED_PRIORITY;
  public static String DONT_SHOW_PRIORITY;

  static {
    // Runs once when the class is initialized, which the first read of any field triggers.
    NLS.initMessages( Messages.class );
  }
}
