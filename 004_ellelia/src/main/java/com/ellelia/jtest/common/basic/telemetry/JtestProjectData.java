/*
 * Project telemetry event holding only the source level, which the constructor stores once under a
 * fixed key.
 */
package com.ellelia.jtest.common.basic.telemetry;

import java.util.HashMap;
import java.util.Map;

public class JtestProjectData implements IJtestProjectData{
	private final Map<String, Object> _props = new HashMap<String, Object>();
	

	public JtestProjectData(String sourceLevel) {
		_props.put("jtest.source.level", sourceLevel);
	}
	
	@Override
	public String getEventName() {
		return "jtest.project.data";
	}

	@Override
	public Map<String, Object> getProps() {
		return _props;
	}

	@Override
	public Map<String, Double> getMetrics() {
		// Returns null rather than an empty map, so callers must check for null before reading
		// metrics.
		return null;
	}

}
