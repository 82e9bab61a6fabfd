/*
 * Read-only view of one telemetry event: a name, free-form properties and numeric metrics.
 */
package com.ellelia.xtest.common.api.telemetry;

import java.util.Map;

public interface ITelemetryEvent {

    String getName();

    Map<String, Object> getProperties();

    Map<String, Double> getMetrics();
}
