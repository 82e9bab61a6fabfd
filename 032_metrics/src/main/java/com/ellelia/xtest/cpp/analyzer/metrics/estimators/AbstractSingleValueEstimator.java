/*
 * Turns each accepted rule outcome into a numeric metric result and keeps the results until
 * getResults. processMetricRuleOutcomes first feeds the optional collectors, then filters by the
 * subclass's rule ids, parses the data, computes and checks the value, skips repeated templates,
 * and derives the item's name, type and namespace. Subclasses steer all this through hook methods
 * that default to null or false. getResults fills in missing types and namespaces from the
 * collectors, so it should be called after all outcomes are processed.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.cpp.analyzer.metrics.CWDataUtil;
import com.ellelia.xtest.cpp.analyzer.metrics.MetricsResult;
import com.ellelia.xtest.cpp.analyzer.metrics.MetricsResultItem;
import com.ellelia.xtest.cpp.api.metrics.IMetricsEstimator;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.ResultLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public abstract class AbstractSingleValueEstimator implements IMetricsEstimator {

	private final TypeDataCollector _typeDataCollector;
	private final FunctionAndMethodsDataCollector _funcDataCollector;
	/**
	 * Results build up across calls and getResults returns this same list.
	 */
	private List<IResult> _results;
	
	/** used to prevent duplication of the same template if a file referring to it is included more than once */
	private Collection<String> _templates;
	
	protected AbstractSingleValueEstimator() {
		_templates = new HashSet<String>();
		_results = new ArrayList<IResult>();
		_typeDataCollector = GlobalCollectorsManager.getInstance().getTypeDataCollector();
		_funcDataCollector = GlobalCollectorsManager.getInstance().getFunctionAndMethodsDataCollector();
	}
	
	public void processMetricRuleOutcomes(String sRuleId, ITestableInput testable,
			SourceRange sourceRange, String sMessage) {
		// Collectors are fed before the rule-id filter, so type, function and method outcomes are
		// kept even when getRuleIds does not list those ids.
		processAdditionalDataCollectors(sRuleId, sMessage);
		if(!acceptRuleId(sRuleId)) {
			return;
		}
		
		Map<String, String> cwData = CWDataUtil.parseCWData(sMessage);	
		// Subclasses can reject an outcome based on its parsed fields; by default every outcome is
		// accepted.
		if(denyMetricRuleOutcome(cwData)) {
			return;
		}
		
		final Double value = calculateValue(cwData);
		if(value == null) {
			Logger.getLogger().warn("Failed to calculate value from data string: " + sMessage);
			return;
		}
		
		//value needs to be checked for overflow
		if (value.isNaN() || value.isInfinite()) {
			Logger.getLogger().warn("Invalid value calculated for data string: " + sMessage);
			return;
		}
		
		final String sTemplate = calculateTemplateName(getTemplateFieldName(), cwData);
		
		// Each non-empty template name is handled once: later outcomes with the same name return
		// here, so a template yields at most one result.
		if (sTemplate != null) {
			if (_templates.contains(sTemplate)) {
				return;
			}
			_templates.add(sTemplate);
		}

		// With a template, its name serves as both method name and type. Otherwise they come from
		// their configured fields, and each is null when its field is not configured.
		final String sMethod = calculateMethodName(getMethodFieldName(), sTemplate, cwData);
		final String sItemType = calculateType(getTypeFieldName(), sTemplate, sMessage, cwData);
		// The item name falls back from method to type, and then to the file name or testable
		// name. For example, an outcome with no method or type field in a file-backed testable is
		// named after the file.
		final String sItemName = calculateItemName(sMethod, sItemType, testable);
		final String sItemId = CWDataUtil.generateItemId(testable, sItemName);
		
		final String sNamespace = CWDataUtil.getParameter("NAMESPACE", cwData);
		
		processMetricResult(new MetricsResultItem(new ResultLocation(testable, sourceRange), sItemName, sItemId),
				value, sNamespace, sMethod, sItemType);
	}

	protected void processMetricResult(MetricsResultItem metricItem, double value, String sNamespace, String sMethod, String sItemType) {
		final MetricsResult metricsResult = new MetricsResult(getId(), metricItem, value);
		if(CWDataUtil.isNegativeResultValue(metricsResult)) {
			return;
		}
		// A type is attached only to method-level results; a namespace is attached when the
		// outcome carried one.
		if(sMethod != null){
			metricsResult.setType(sItemType);
		}
		if(sNamespace != null) {
			metricsResult.setNamespace(sNamespace);
		}
		
		_results.add(metricsResult);
	}

	protected void processAdditionalDataCollectors(String sRuleId, String sMessage) {
		// The type branch takes precedence. Function and method outcomes are collected only when a
		// method field is configured and the matching require flag is set.
		if(requireTypesData() && "INTERNAL-METRICS-TYPES".equals(sRuleId)) {
			_typeDataCollector.processTypesOutcome(sMessage);
		}
		else if(getMethodFieldName() != null) {
			if(requireFunctionsData() && "INTERNAL-METRICS-FUNCTIONS2".equals(sRuleId)) {
				_funcDataCollector.processOutcome(sMessage, true);
			}
			else if(requireMethodsData() && "INTERNAL-METRICS-METHODS2".equals(sRuleId)) {
				_funcDataCollector.processOutcome(sMessage, false);
			}
		}
	}

	protected Double calculateValue(Map<String, String> cwData) {
		return CWDataUtil.extractValue(cwData, getValueFieldName());
	}

	public List<IResult> getResults(Iterable<ITestableInput> scope) {
		if(requireTypesData() || requireFunctionsData() || requireMethodsData()) {
			postprocessResults();
		}
		return _results;	
	}

	public String[] getMetricRuleIds() {
		final ArrayList<String> ruleIds = new ArrayList<String>();
		// The subclass's own rule ids come first, followed by the collector ids its require flags
		// ask for; a subclass needing only types gets its ids plus INTERNAL-METRICS-TYPES.
		for(String sRuleId : getRuleIds()) {
			ruleIds.add(sRuleId);
		}
		
		if(requireTypesData()) {
			ruleIds.add("INTERNAL-METRICS-TYPES");
		}
		if(requireFunctionsData()) {
			ruleIds.add("INTERNAL-METRICS-FUNCTIONS2");
		}
		if(requireMethodsData()) {
			ruleIds.add("INTERNAL-METRICS-METHODS2");
		}
		
		return ruleIds.toArray(new String[ruleIds.size()]);
	}
	
	protected boolean requireTypesData() {
		return false;
	}
	protected boolean requireMethodsData() {
		return false;
	}
	protected boolean requireFunctionsData() {
		return false;
	}
	
	protected String getMethodFieldName() {
		return null;
	}
	protected String getTypeFieldName() {
		return null;
	}
	protected String getTemplateFieldName() {
		return null;
	}
	protected abstract String getValueFieldName();
	protected abstract String[] getRuleIds();
	protected boolean denyMetricRuleOutcome(Map<String, String> cwData) {
		return false;
	}
	
	/**
	 * Matching against getRuleIds is exact, and sRuleId must be non-null.
	 */
	private boolean acceptRuleId(String sRuleId) {
		for(String sEstimatorRuleId : getRuleIds()) {
			if(sRuleId.equals(sEstimatorRuleId)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * For each result, a missing type is taken from the item name when a type field is configured,
	 * or else from the methods collector for method-level estimators. A missing namespace is
	 * looked up by method first, then by type. A namespace that is already set is never replaced.
	 */
	private void postprocessResults() {
		for(IResult result : _results) {
			final MetricsResult metricResult = (MetricsResult)result;
			String sType = metricResult.getAttribute("type");
			if(sType == null && getTypeFieldName() != null) {
				sType = metricResult.getItemName();
			}
			String sNamespace = metricResult.getAttribute("namespace");
			final boolean bNamespaceSet = sNamespace != null;
			String sMethod = null;
			if(getMethodFieldName() != null) {
				sMethod = metricResult.getItemName();
				if(sMethod != null) {
					if(sNamespace == null) {
						sNamespace = _funcDataCollector.getNamespace(sMethod);	
					}
					if(sType == null) {
						sType = _funcDataCollector.getType(sMethod);
						// Only a type found through the methods collector is written back; a type
						// taken from the item name serves only for the namespace lookup.
						metricResult.setType(sType);
					}
				}
			}
			if(sType != null && sNamespace == null) {
				sNamespace = _typeDataCollector.getNamespace(sType);	
			}
			if(!bNamespaceSet){
				metricResult.setNamespace(sNamespace);
			}
		}
	}
	
	private static String calculateMethodName(String sFieldName, String sTemplateName, Map<String, String> cwData) {
		if(sFieldName == null) {
			return null;
		}
		if(sTemplateName != null) {
			return sTemplateName;
		}
		return CWDataUtil.getParameter(sFieldName, cwData);
	}
	
	private static String calculateTemplateName(String sTemplateFieldName, Map<String, String> cwData) {
		if(sTemplateFieldName == null) {
			return null;
		}
		final String sTemplateName = CWDataUtil.getParameter(sTemplateFieldName, cwData);
		// Values that CWDataUtil treats as empty templates count as no template.
		if(!CWDataUtil.isEmptyTemplateValue(sTemplateName)) {
			return sTemplateName;
		}
		return null;
	}
	
	private static String calculateItemName(String sMethod, String sTypeName, ITestableInput testable) {
		String sItemName = null;
		if (sMethod != null) {
			sItemName = sMethod;
		} else if (sTypeName != null) {
			sItemName = sTypeName;
		}
		if (sItemName == null) {
			if(testable instanceof IFileTestableInput){
				sItemName = ((IFileTestableInput)testable).getFileLocation().getName();
			} 
			else {
				sItemName = testable.getName();
			}
		}
		
		return sItemName;
	}
	
	private static String calculateType(String sTypeFieldName, String sTemplateName, String sMessage, Map<String, String> cwData){
		if(sTypeFieldName == null) {
			return null;
		}
		if(sTemplateName != null) {
			return sTemplateName;
		}
		
		String sItemType = null;
		// A non-empty type field is looked up in the parsed data. An empty one means the type is
		// the trimmed text before the first semicolon, so " Foo ; X=1" gives "Foo". A message that
		// starts with a semicolon or has none gives no type.
		if(!UString.isEmptyString(sTypeFieldName)){
			sItemType = CWDataUtil.getParameter(sTypeFieldName, cwData);
		}
		else{
			final int idx = sMessage.indexOf(';');
			if(idx > 0) {
				sItemType = sMessage.substring(0, idx).trim();
			}	
		}
		if(sItemType == null) {
			Logger.getLogger().debug("Missing type name: " + sMessage);
		}
		return sItemType;
	}
	
	public void cleanup() {
		// Releases the template set and the result list.
		_templates = null;
		_results = null;
	}
}
