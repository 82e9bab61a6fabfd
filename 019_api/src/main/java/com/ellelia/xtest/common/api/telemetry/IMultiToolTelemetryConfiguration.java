/*
 * Telemetry configuration that also exposes a set of controller identifiers.
 */
package com.ellelia.xtest.common.api.telemetry;

import java.util.Set;

public interface IMultiToolTelemetryConfiguration extends ITelemetryConfiguration {

    Set<String> getControllerIds();
}
