/*
 * Collects telemetry for one configuration run under fixed keys. Setters store build-system
 * strings in a properties map, and file counts, widened to double, in a metrics map. Calling a
 * setter twice overwrites the earlier value. The getters hand out the live maps, so setter calls
 * made later show up in maps already returned.
 */
package com.ellelia.jtest.common.basic.telemetry;

import java.util.HashMap;
import java.util.Map;

public class ConfigurationRunData implements IConfigurationRunData{

	
	/**
	 * String-keyed properties returned by getProps; values are the build-system strings.
	 */
	Map<String, Object> _props = new HashMap<String, Object>();
	/**
	 * Numeric metrics returned by getMetrics; it holds only Double values, hence the casts below.
	 */
	Map<String, Double> _metrics = new HashMap<String, Double>();


	@Override
	public void setBuildSystemType(String buildSystemType) {
		_props.put("jtest.build.system.type", buildSystemType);		
	}

	@Override
	public void setBuildSystemVersion(String buildSystemVersion) {
		_props.put("jtest.build.system.version", buildSystemVersion);
	}

	@Override
	public void setNumberOfParsedFiles(int numberOfParsedFiles) {
		// Widened so the int count fits the Double-valued metrics map, e.g. 42 is stored as 42.0.
		_metrics.put("jtest.scoped.files.count", (double)numberOfParsedFiles);
	}

	@Override
	public void setNumberOfFilesWithParsingErrors(int numberOfFilesWithParsingErrors) {
		_metrics.put("jtest.failed.parsed.files.count ", (double)numberOfFilesWithParsingErrors);
	}

	@Override
	public String getEventName() {
		return "jtest.test.configuration.run.data";
	}

	@Override
	public Map<String, Object> getProps() {
		return _props;
	}
	
	@Override
	public Map<String, Double> getMetrics() {
		return _metrics;
	}
}
