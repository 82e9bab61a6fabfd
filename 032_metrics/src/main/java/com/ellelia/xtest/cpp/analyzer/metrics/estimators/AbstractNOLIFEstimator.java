/*
 * Bases NOLIF estimators on the NOLIF collector obtained from GlobalCollectorsManager. Outcomes of
 * INTERNAL-METRICS-LINES_TYPES are forwarded to it, and results are read back from it keyed by the
 * subclass's value type and the estimator id.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.cpp.api.metrics.IMetricsEstimator;
import com.ellelia.xtest.results.api.IResult;

import java.util.List;

public abstract class AbstractNOLIFEstimator implements IMetricsEstimator {
	
	private final NOLIFRuleDataCollector _dataCollector;
	
	public AbstractNOLIFEstimator(){
		_dataCollector = GlobalCollectorsManager.getInstance().getNOLIFRuleDataCollector();
	}
	
	public void processMetricRuleOutcomes(String sRuleId, ITestableInput testable, SourceRange sourceRange, String sMessage) {
		// Other rule ids are dropped, in line with the single id returned by getMetricRuleIds.
		if (!"INTERNAL-METRICS-LINES_TYPES".equals(sRuleId)) return;
    	_dataCollector.processMetricRuleOutcomes(sRuleId, testable, sourceRange, sMessage);
	}
	
	public List<IResult> getResults(Iterable<ITestableInput> scope) {
		// The scope argument is not used; results cover whatever the collector has gathered.
		return _dataCollector.getResults(getValueType(), getId());
	}
	
	/**
	 * Defines what type of NOLI metric value should be used for results.
	 */
	public abstract IEstimatorConstants.NOLI_METRIC_VALUE_TYPES getValueType();

	public void cleanup() {
	}
	
	public String[] getMetricRuleIds() {
		return new String[]{"INTERNAL-METRICS-LINES_TYPES"};
	}	
}
