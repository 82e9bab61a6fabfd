/*
 * Supplies the fixed settings the telemetry layer reads: a connection string from the message
 * resources, a tool name, the tool version constant, and no extra event properties.
 */
package com.ellelia.xtest.cpp.flowexecutor.telemetry;

import com.ellelia.xtest.common.api.telemetry.ITelemetryConfiguration;
import com.ellelia.xtest.cpp.flowexecutor.Logger;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.cpp.util.tool.ICppTestToolConstants;

import java.util.Map;

public class TelemetryConfigurationService implements ITelemetryConfiguration
{
  private static final String _TOOL_NAME_CLI = "cpptest.std.cli";

  @Override
  public String getConnectionString()
  {
    String connectionString = Messages.TelemetryConfigurationService_CONNECTION_STRING;
    // A null or blank resource value is returned as an empty string.
    if (UString.isEmptyStringTrimmed(connectionString))
      connectionString = "";
    Logger.getLogger().debug("Cpptest telemetry connection string: " + connectionString);
    return connectionString;
  }

  @Override
  public String getToolName()
  {
    String toolName;
    String toolNameFromPluginOrPro = System.getProperty("com.ellelia.cpptest.tm.tool.key");
    // A non-blank system property overrides the command-line default name.
    if (!UString.isEmptyStringTrimmed(toolNameFromPluginOrPro)) {
      toolName = toolNameFromPluginOrPro;
    } else {
      toolName = _TOOL_NAME_CLI;
    }
    Logger.getLogger().debug("Cpptest telemetry tool name: " + toolName);
    return toolName;
  }

  @Override
  public String getToolVersion()
  {
    return ICppTestToolConstants.CPPTEST_TOOL_DISPLAY_VERSION;
  }

  @Override
  public Map<String, String> getAdditionalEventProperties()
  {
    // No extra properties are added; the result is null, not an empty map.
    return null;
  }

}
