/*
 * Supplies the telemetry settings: a fixed instrumentation key, plus the tool name and version
 * read from JtestControllerInfo.INSTANCE on each call.
 */
package com.ellelia.jtest.controller.internal.telemetry;

import com.ellelia.jtest.controller.internal.JtestControllerInfo;
import com.ellelia.xtest.common.api.telemetry.ITelemetryConfiguration;

import java.util.Map;

public class TelemetryConfigurationService implements ITelemetryConfiguration{

  static final String _JTEST_INSTRUMENTATION_KEY = "<TELEMETRY_INSTRUMENTATION_KEY>";

  @Override
  public String getInstrumentationKey(){
    return _JTEST_INSTRUMENTATION_KEY;
  }

  @Override
  public String getToolName(){
    return JtestControllerInfo.INSTANCE.getDisplayName();
  }

  @Override
  public String getToolVersion(){
    return JtestControllerInfo.INSTANCE.getVersion();
  }

  @Override
  public Map<String, String> getAdditionalEventProperties(){
    // No extra event properties are provided, so callers get null rather than an empty map.
    return null;
  }

}
