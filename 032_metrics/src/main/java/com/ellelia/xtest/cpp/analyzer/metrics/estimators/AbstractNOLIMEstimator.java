/*
 * Computes a NOLIM value for each function or method from several kinds of rule outcome held in
 * collectors. processMetricRuleOutcomes sends type outcomes to the type collector, function and
 * method outcomes to both the methods collector and the NOLIM collector, and typed-line outcomes
 * to the NOLIM collector only. getResults should come after all outcomes are fed. It runs the
 * NOLIM calculation, turns each value of the subclass's metric kind into a result, and attaches a
 * type and namespace looked up in the other collectors.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.cpp.analyzer.metrics.CWDataUtil;
import com.ellelia.xtest.cpp.analyzer.metrics.MetricsResult;
import com.ellelia.xtest.cpp.analyzer.metrics.MetricsResultItem;
import com.ellelia.xtest.cpp.api.metrics.IMetricsEstimator;
import com.ellelia.xtest.results.api.IResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AbstractNOLIMEstimator implements IMetricsEstimator{
	
	private final TypeDataCollector _typeDataCollector;
	private final FunctionAndMethodsDataCollector _methodsDataCollector;
	private final NOLIMRuleDataCollector _nolimRuleDataCollector;
	
	public AbstractNOLIMEstimator(){
		_typeDataCollector = GlobalCollectorsManager.getInstance().getTypeDataCollector();
		_methodsDataCollector = GlobalCollectorsManager.getInstance().getFunctionAndMethodsDataCollector();
		_nolimRuleDataCollector = GlobalCollectorsManager.getInstance().getNOLIMRuleDataCollector();
	}
	
	@Override
	public String[] getMetricRuleIds() {
		return new String[]{"INTERNAL-METRICS-LINES_TYPES", "INTERNAL-METRICS-FUNCTIONS2", "INTERNAL-METRICS-METHODS2", "INTERNAL-METRICS-TYPES"};
	}

	@Override
	public void cleanup() {
	}

	@Override
	public List<IResult> getResults(Iterable<ITestableInput> scope) {
		// Calculation is triggered at result time, so every outcome passed to
		// processMetricRuleOutcomes is in place before the values are read.
		_nolimRuleDataCollector.calculate();
		Map<String, NOLIMRuleDataCollector.NolimMetricValue> values = _nolimRuleDataCollector.getValues();
		final Iterator<Map.Entry<String, NOLIMRuleDataCollector.NolimMetricValue>> metricValuesIterator = values.entrySet().iterator();
		
		List<IResult> metricsResults = new ArrayList<IResult>();	
		
		while(metricValuesIterator.hasNext()) {
			final Map.Entry<String, NOLIMRuleDataCollector.NolimMetricValue> entry = metricValuesIterator.next();
			final NOLIMRuleDataCollector.NolimMetricValue metricValue =entry.getValue();
			
			final MetricsResultItem resultItem = metricValue.getMetricsResultItem();
			// An entry without a result item is logged as a warning and skipped; the message
			// points to a missing definition.
			if(resultItem == null) {
				Logger.getLogger().warn("No " + getId() + " result for " + entry.getKey() + " (no definition?)");
				continue;
			}
			// The subclass's metric kind picks which stored value becomes the number of the
			// result.
			final MetricsResult result = new MetricsResult(getId(), resultItem, metricValue.getValue(getMetricKind()));
			
			// Results with a negative value, as judged by CWDataUtil, are left out.
			if(CWDataUtil.isNegativeResultValue(result)) {
				continue;
			}
			
			// Type and namespace are looked up by item name in the methods collector. When no
			// namespace is found there but a type is, the namespace the type collector holds for
			// that type is used instead.
			String sType = _methodsDataCollector.getType(result.getItemName());
			String sNamespace = _methodsDataCollector.getNamespace(result.getItemName());
			if(sNamespace == null && sType != null) {
				sNamespace = _typeDataCollector.getNamespace(sType);
			}
			result.setType(sType);
			result.setNamespace(sNamespace);
			
			metricsResults.add(result);
		}
		
		return metricsResults;
	}
		
	@Override
	public void processMetricRuleOutcomes(String sRuleId, ITestableInput testable, SourceRange sourceRange, String sMessage) {
		/* NOLIM needs info about types, methods, functions and lines with type. */
		if("INTERNAL-METRICS-TYPES".equals(sRuleId)) {
			_typeDataCollector.processTypesOutcome(sMessage);
		}
		else if("INTERNAL-METRICS-FUNCTIONS2".equals(sRuleId)) {
			// The second argument is true for function outcomes and false for method outcomes.
			_methodsDataCollector.processOutcome(sMessage, true);
			_nolimRuleDataCollector.processMetricRuleOutcomes(sRuleId, testable, sourceRange, sMessage);
		}
		else if("INTERNAL-METRICS-METHODS2".equals(sRuleId)) {
			_methodsDataCollector.processOutcome(sMessage, false);
			_nolimRuleDataCollector.processMetricRuleOutcomes(sRuleId, testable, sourceRange, sMessage);
		}
		else if("INTERNAL-METRICS-LINES_TYPES".equals(sRuleId)) {
			_nolimRuleDataCollector.processMetricRuleOutcomes(sRuleId, testable, sourceRange, sMessage);
		}
	}
	
	/**
	 * Defines what type of NOLI metric value should be used for results.
	 */
	protected abstract IEstimatorConstants.NOLI_METRIC_VALUE_TYPES getMetricKind();
}
