/*
 * Service interface that supplies telemetry settings: tool name and version, extra properties to
 * add to events, and an optional connection string.
 */
package com.ellelia.xtest.common.api.telemetry;

import com.ellelia.xtest.services.api.IParasoftService;

import java.util.Map;

public interface ITelemetryConfiguration extends IParasoftService {

    @Deprecated
    default String getInstrumentationKey() {
        return null;
    }

    /**
     * Defaults to null, so implementers need not override it.
     */
    default String getConnectionString() {
        return null;
    }

    String getToolName();

    String getToolVersion();

    Map<String, String> getAdditionalEventProperties();
}
