/*
 * Reads web-service timeouts and the async REST switch from JVM system properties, and falls back
 * to a default the caller supplies. Each timeout goes through getTimeOut, which accepts only
 * positive integers. A value that is not a number, or is zero or negative, is logged as a warning
 * and the default is returned instead. The connection timeout uses the socket timeout property
 * when its own property is unset or blank.
 */
package com.ellelia.xtest.common;

import java.text.MessageFormat;

/**
 * Provides utils to recover the global settings for the web service proxies
 */
public final class ServiceGlobalSettingsUtil
{
  //@formatter:off
  private ServiceGlobalSettingsUtil(){}
  
  public static final String SOCKET_TIMEOUT_SETTING_NAME = "parasoft.ws.timeout";
  public static final String SOCKET_LONGRUNNING_TIMEOUT_SETTING_NAME = "parasoft.ws.long.timeout";
  public static final String CONNECTION_TIMEOUT_SETTING_NAME = "parasoft.ws.connection.timeout";
  public static final String OPERATION_TIMEOUT_SETTING_NAME = "parasoft.ws.operation.timeout";
  public static final String ASYNC_REST_SETTING_NAME = "parasoft.rest.async";
  
  //@formatter:on

  public static Integer getWSSocketTimeout(Integer defaultValue)
  {
    return getTimeOut(defaultValue, "Invalid socket timeout specified: {0} Using default.",
                      System.getProperty(SOCKET_TIMEOUT_SETTING_NAME));
  }

  public static Integer getWSLongSocketTimeout(Integer defaultValue)
  {
    return getTimeOut(defaultValue, "Invalid long socket timeout specified: {0} Using default.",
                      System.getProperty(SOCKET_LONGRUNNING_TIMEOUT_SETTING_NAME));
  }

  private static Integer getTimeOut(Integer defaultValue, String sInvalidTimeoutMsg, String sTimeOut)
  {
    if(sTimeOut != null && sTimeOut.trim().length() > 0) {
      try {
        // parseInt receives the untrimmed text, so padded input such as " 30" throws and falls
        // through to the default.
        int parsedValue = Integer.parseInt(sTimeOut);
        if(parsedValue <= 0) {
          // For example, "0" or "-5" logs the message with {0} replaced by the parsed number, then
          // the default is returned.
          Logger.getLogger().warn(MessageFormat.format(sInvalidTimeoutMsg, parsedValue));
        } else {
          return parsedValue;
        }
      }catch(NumberFormatException nfe) {
        Logger.getLogger().warn(nfe);
      }
    }
    return defaultValue;
  }

  public static Integer getWSConnectionTimeout(Integer defaultValue)
  {
    String sConnectionTimeout = System.getProperty(CONNECTION_TIMEOUT_SETTING_NAME);
    if(sConnectionTimeout == null || sConnectionTimeout.trim().length() <= 0) {
      // For example, a blank connection property with a socket property of "30000" returns 30000.
      sConnectionTimeout = System.getProperty(SOCKET_TIMEOUT_SETTING_NAME);
    }
    return getTimeOut(defaultValue, "Invalid connection timeout specified: {0} Using default.", sConnectionTimeout);
  }

  public static boolean getAsyncRESTAccess(boolean bDefaultValue)
  {
    String sRestAsync = System.getProperty(ASYNC_REST_SETTING_NAME);
    if(sRestAsync != null && sRestAsync.trim().length() > 0) {
      // Only "true", in any letter case, gives true; other non-blank text such as "yes" gives
      // false, not the default.
      return Boolean.parseBoolean(sRestAsync);
    }
    return bDefaultValue;
  }

  public static Integer getWSOperationTimeout(Integer defaultValue)
  {
    String sOperationTimeout = System.getProperty(OPERATION_TIMEOUT_SETTING_NAME);
    return getTimeOut(defaultValue, "Invalid operation timeout specified: {0} Using default.", sOperationTimeout);
  }
}
