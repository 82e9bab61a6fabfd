package com.ellelia.xtest.common.api.telemetry;

import java.util.Map;

/**
 * Client sending the telemetry events to the telemetry backend.
 */
public interface ITelemetryClient
{
  /**
   * Sends the event.
   * @param sName name of the event
   * @param properties properties of the event
   * @param metrics metrics of the event, may be <code>null</code>
   */
  void trackEvent( String sName, Map<String, String> properties, Map<String, Double> metrics );
}
