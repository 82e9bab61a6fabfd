/*
 * Computes a NOLIT value for each type by adding, to the lines counted for the type itself, the
 * lines of its methods that lie outside the type. Type start/end outcomes go to the NOLIT
 * collector, type outcomes to the type collector, method outcomes to the methods and NOLIM
 * collectors, and typed-line outcomes to both NOLIM and NOLIT. getResults should run after all
 * outcomes arrive: it triggers both calculations, sums the values and sets each result's
 * namespace.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.cpp.analyzer.metrics.CWDataUtil;
import com.ellelia.xtest.cpp.analyzer.metrics.MetricsResult;
import com.ellelia.xtest.cpp.api.metrics.IMetricsEstimator;
import com.ellelia.xtest.results.api.IResult;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractNOLITEstimator implements IMetricsEstimator {
	
	private final TypeDataCollector _typeDataCollector;
	private final NOLITRuleDataCollector _nolitData;
	private final NOLIMRuleDataCollector _nolimData;
	private final FunctionAndMethodsDataCollector _methodsDataCollector;
	
	public AbstractNOLITEstimator(){
		_typeDataCollector = GlobalCollectorsManager.getInstance().getTypeDataCollector();
		_nolitData = GlobalCollectorsManager.getInstance().getNOLITRuleDataCollector();
		_nolimData = GlobalCollectorsManager.getInstance().getNOLIMRuleDataCollector();
		_methodsDataCollector = GlobalCollectorsManager.getInstance().getFunctionAndMethodsDataCollector();
	}
	
	@Override
	public void processMetricRuleOutcomes(String sRuleId, ITestableInput testable, SourceRange sourceRange, String sMessage) {
		/* Type start/end outcomes are only needed by the NOLIT data. */
		if ("INTERNAL-METRICS-TYPE_START_END_C".equals(sRuleId)||"INTERNAL-METRICS-TYPE_START_END_CPP".equals(sRuleId)||"INTERNAL-METRICS-TYPE_START_END_TEMPL".equals(sRuleId)) {
			_nolitData.processMetricsRuleOutcome(sRuleId, testable, sourceRange, sMessage);
		}
		else if("INTERNAL-METRICS-TYPES".equals(sRuleId)) {
			_typeDataCollector.processTypesOutcome(sMessage);
		}
		/* NOLIM data is needed for lines of methods defined outside of their types. */
		else if("INTERNAL-METRICS-METHODS2".equals(sRuleId)) {
			_methodsDataCollector.processOutcome(sMessage, false);
			_nolimData.processMetricRuleOutcomes(sRuleId, testable, sourceRange, sMessage);
		}
		else if("INTERNAL-METRICS-LINES_TYPES".equals(sRuleId)) {
			_nolimData.processMetricRuleOutcomes(sRuleId, testable, sourceRange, sMessage);
			_nolitData.processMetricsRuleOutcome(sRuleId, testable, sourceRange, sMessage);
		}
	}

	@Override
	public List<IResult> getResults(Iterable<ITestableInput> scope) {
		// Both calculations run here so that the values read below include every outcome received.
		_nolitData.calculate();
		_nolimData.calculate();
		
		List<IResult> results = new ArrayList<IResult>();
		final List<NOLITRuleDataCollector.NolitMetricValue> metricValues= _nolitData.getValues();
		for(NOLITRuleDataCollector.NolitMetricValue nolitValue : metricValues) {
			String sType = nolitValue.getMetricsResultItem().getItemName();
			// The methods collector is passed so the NOLIM collector can relate methods to this
			// type.
			List<NOLIMRuleDataCollector.NolimMetricValue> nolimValues = _nolimData.getValuesForType(sType, _methodsDataCollector);
			// The total starts from the type's own value and adds each method's outside-type
			// value; for example, 40 lines inside a class plus two out-of-line methods of 10 and 5
			// gives 55.
			double totalValue = nolitValue.getValue(getMetricValueType());
			for(NOLIMRuleDataCollector.NolimMetricValue nolimValue : nolimValues) {
				totalValue += nolimValue.getOutsideTypeValue(getMetricValueType());
			}
			
			final MetricsResult result = new MetricsResult(getId(), nolitValue.getMetricsResultItem(), totalValue);
			// A negative total, as judged by CWDataUtil, yields no result for that type.
			if(CWDataUtil.isNegativeResultValue(result)) {
				continue;
			}
			// The namespace comes only from the type collector, keyed by the type name.
			result.setNamespace(_typeDataCollector.getNamespace(sType));
			results.add(result);
		}
		
		return results;
	}

	@Override
	public void cleanup() {
	}

	/**
	 * Defines what type of NOLI metric value should be used for results.
	 */
	abstract IEstimatorConstants.NOLI_METRIC_VALUE_TYPES getMetricValueType();
	
	@Override
	public String[] getMetricRuleIds() {
		// These are the rule ids that processMetricRuleOutcomes handles.
		return new String[]{"INTERNAL-METRICS-LINES_TYPES", "INTERNAL-METRICS-TYPES", "INTERNAL-METRICS-METHODS2", "INTERNAL-METRICS-TYPE_START_END_C", "INTERNAL-METRICS-TYPE_START_END_CPP", "INTERNAL-METRICS-TYPE_START_END_TEMPL"};
	}
	
}
