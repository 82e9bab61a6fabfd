/*
 * Telemetry event subtype for project data; it adds no methods of its own.
 */
package com.ellelia.jtest.common.basic.telemetry;

public interface IJtestProjectData extends IJtestTelemetryEventData {

}
