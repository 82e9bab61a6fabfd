package com.ellelia.xtest.cpp.flowexecutor.telemetry;

import com.ellelia.xtest.cpp.util.nls.NLS;

/**
 * Messages from external properties file (NLS - National Language Support)
 * 
 */
public class Messages extends NLS
{
  /**
   * An empty or blank value is returned as "".
   */
  public static String TelemetryConfigurationService_CONNECTION_STRING;

  static
  {
    NLS.initMessages(Messages.class);
  }

  private Messages()
  {
  }

}
