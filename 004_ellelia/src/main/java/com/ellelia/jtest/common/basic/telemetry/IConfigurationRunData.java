/*
 * Telemetry event contract that adds setters for build-system type and version and for parsed and
 * failed file counts.
 */
package com.ellelia.jtest.common.basic.telemetry;

public interface IConfigurationRunData extends IJtestTelemetryEventData {
	
	public void setBuildSystemType(String buildSystemType);
	
	public void setBuildSystemVersion(String buildSystemVersion);
	
	public void setNumberOfParsedFiles(int numberOfParsedFiles);
	
	public void setNumberOfFilesWithParsingErrors(int numberOfFilesWithParsingErrors);
	
}
