/*
 * Bases type-level estimators on the type collector. Each INTERNAL-METRICS-TYPES outcome updates
 * both the type data and the recorded type locations, and subclasses read the type-to-location map
 * and namespaces through the protected accessors.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.cpp.api.metrics.IMetricsEstimator;
import com.ellelia.xtest.results.api.ResultLocation;

import java.util.Map;

public abstract class AbstractTypeEstimator implements IMetricsEstimator {
	
	private final TypeDataCollector _typeDataCollector;
	
	public AbstractTypeEstimator(){
		_typeDataCollector = GlobalCollectorsManager.getInstance().getTypeDataCollector();
	}

	public void processMetricRuleOutcomes(String sRuleId, ITestableInput testable, SourceRange sourceRange, String sMessage) {
		// Other rule ids are ignored.
		if("INTERNAL-METRICS-TYPES".equals(sRuleId)) {
			_typeDataCollector.processTypesOutcome(sMessage);
			_typeDataCollector.collectTypesLocation(testable, sourceRange, sMessage);
		}
	}
	
	protected Map<String, ResultLocation> getTypesAndLocations(){
		return _typeDataCollector.getTypesAndLocations();
	}
	
	protected String getNamespace(String sType){
		return _typeDataCollector.getNamespace(sType);
	}
	
}
