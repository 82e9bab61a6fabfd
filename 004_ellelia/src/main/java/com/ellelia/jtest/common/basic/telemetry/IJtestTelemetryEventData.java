package com.ellelia.jtest.common.basic.telemetry;

import java.util.Map;

/**
 * An event is a name plus string-keyed properties and numeric metrics.
 */
public interface IJtestTelemetryEventData {
	/**
	 * Get defined event name.
	 * 
	 * @return event name
	 */
	String getEventName();

	/**
	 * Get collected telemetry event properties map.
	 * 
	 * @return Map with properties of type string as key and or object as value
	 */
	Map<String, Object> getProps();
	
	/**
	 * Get collected telemetry event metrics map.
	 * 
	 * @return Map with metrics of type string as key and double as value
	 */
	Map<String, Double> getMetrics();
}
