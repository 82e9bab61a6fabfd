/*
 * Supplies fixed telemetry identity values: the tool name, a constant instrumentation key, no
 * extra event properties, and a version read from BuildConsts and cached.
 */
package com.ellelia.jtest.tiacmd.license;

import com.ellelia.jtest.common.basic.constants.BuildConsts;
import com.ellelia.xtest.common.api.telemetry.ITelemetryConfiguration;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginTelemetryConfiguration implements ITelemetryConfiguration {

  private static final Logger _LOGGER = LoggerFactory.getLogger(PluginTelemetryConfiguration.class);

  private String _sVersion = null;

  @Override
  public String getInstrumentationKey() {
    return "<INSTRUMENTATION_KEY>";
  }

  @Override
  public Map<String, String> getAdditionalEventProperties() {
    return null; // no additional properties
  }

  @Override
  public String getToolName() {
    return "Jtest";
  }

  @Override
  public String getToolVersion() {
    // The lookup is retried on every call until it succeeds. While it keeps failing, the error is
    // logged each time and the fallback 10.0.0 is returned.
    if(_sVersion==null){
      try {
        _sVersion = BuildConsts.getVersion();
      } catch (IOException exc) {
        _LOGGER.error(exc.getMessage());
      }
    }
    return _sVersion != null ? _sVersion : "10.0.0";
  }
}
