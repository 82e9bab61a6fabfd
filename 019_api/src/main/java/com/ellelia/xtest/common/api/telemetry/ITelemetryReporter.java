/*
 * Service that sends telemetry events, given either as an event object or as a name with property
 * and metric maps, and tells whether sending is on or could be turned on.
 */
package com.ellelia.xtest.common.api.telemetry;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

import java.util.Map;

public interface ITelemetryReporter extends IParasoftService {

    void reportEvent(String eventName, Map<String, Object> properties, Map<String, Double> metrics);

    void reportEvent(ITelemetryEvent event);

    boolean isEnabled();

    boolean canBeEnabled();

    /**
     * Factory type that creates reporters from a service context.
     */
    public static interface Factory extends IParasoftServiceFactory<ITelemetryReporter, IParasoftServiceContext> {}
}
