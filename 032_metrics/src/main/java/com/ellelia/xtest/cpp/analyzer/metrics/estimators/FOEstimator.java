/*
 * Counts, for each type, how many distinct type names its own code and its methods use, and
 * reports that count as one result per type. Rule outcomes arrive first through
 * processMetricRuleOutcomes: used-type lists are stored per class and per method signature, method
 * descriptions go to the shared function and method collector, and other rules go to the
 * superclass. getResults then joins these data, mapping each type to its methods through the
 * collector and merging every stored list into one set. cleanup drops both maps, so it must come
 * after getResults.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.cpp.analyzer.metrics.CWDataUtil;
import com.ellelia.xtest.cpp.analyzer.metrics.MetricsResult;
import com.ellelia.xtest.cpp.analyzer.metrics.MetricsResultItem;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.ResultLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FOEstimator extends AbstractTypeEstimator {
	/**
	 * Maps a method signature to its '@'-separated list of used type names; an empty string means
	 * the method uses none.
	 */
	private Map<String, String> _method2types = new HashMap<String, String>();
	private Map<String, String> _type2Types = new HashMap<String, String>();
	/**
	 * Obtained from the global manager, so every caller of getFunctionAndMethodsDataCollector sees
	 * the same signature-to-type data until the manager is cleaned up.
	 */
	private final FunctionAndMethodsDataCollector _methodsDataCollector = GlobalCollectorsManager.getInstance()
			.getFunctionAndMethodsDataCollector();

	private static final String RULE_ID_METHODS = "INTERNAL-METRICS-FO_METHODS";
	private static final String RULE_ID = "INTERNAL-METRICS-FO";
	private static final String ID = "METRIC.FO";

	private static final String FO_USED_TYPES = "FO_USED_TYPES";

	public String[] getMetricRuleIds() {
		return new String[] { RULE_ID, RULE_ID_METHODS, "INTERNAL-METRICS-METHODS2",
				"INTERNAL-METRICS-TYPES", };
	}

	public List<IResult> getResults(Iterable<ITestableInput> scope) {
		List<IResult> results = new ArrayList<IResult>();

		Map<String, ResultLocation> typesAndLocations = getTypesAndLocations();
		for (Iterator<Map.Entry<String, ResultLocation>> typesIt = typesAndLocations.entrySet().iterator(); typesIt
				.hasNext();) {
			Map.Entry<String, ResultLocation> typesEntry = typesIt.next();

			Collection<String> methods = _methodsDataCollector.getMethodsForType(typesEntry.getKey());
			// A set, so a type named by several methods, or by both a method and its class, is
			// counted once.
			Collection<String> types = new HashSet<String>();
			for (Iterator<String> methodsIt = methods.iterator(); methodsIt.hasNext();) {
				String method = methodsIt.next();
				String sTypes = _method2types.get(method);
				// Null means no outcome arrived for this method, and it is logged; an empty list
				// is skipped without a message.
				if (sTypes == null) {
					Logger.getLogger().warn("Missing data for method " + method + " from type " + typesEntry.getKey());
					continue;
				}
				if (UString.isEmptyString(sTypes)) {
					continue;
				}

				parseAndCollectTypes(sTypes, types);
			}

			String sTypes = _type2Types.get(typesEntry.getKey());
			if (sTypes == null) {
				Logger.getLogger().warn("Missing data for type " + typesEntry.getKey());
			} else if (!UString.isEmptyString(sTypes)) {
				parseAndCollectTypes(sTypes, types);
			}

			String sItemId = CWDataUtil.generateItemId(typesEntry.getValue().getTestableInput(), typesEntry.getKey());

			MetricsResult result = new MetricsResult(getId(), new MetricsResultItem(typesEntry.getValue(),
					typesEntry.getKey(), sItemId), types.size());
			// Results that CWDataUtil flags as negative values are left out of the list.
			if (CWDataUtil.isNegativeResultValue(result)) {
				continue;
			}
			result.setNamespace(getNamespace(typesEntry.getKey()));

			results.add(result);
		}

		return results;
	}

	public void processMetricRuleOutcomes(String sRuleId, ITestableInput input, SourceRange sourceRange, String sMessage) {
		if (RULE_ID.equals(sRuleId)) {
			Map<String, String> cwData = CWDataUtil.parseCWData(sMessage);
			String sClass = CWDataUtil.getRequiredParameter("CLASS", "TEMPLATE_TYPE",
					cwData, sMessage);
			if (sClass == null) {
				return;
			}

			String sTypes = CWDataUtil.getRequiredParameter(FO_USED_TYPES, cwData, sMessage);
			if (sTypes == null) {
				return;
			}

			_type2Types.put(sClass, sTypes);

		} else if (RULE_ID_METHODS.equals(sRuleId)) {
			Map<String, String> cwData = CWDataUtil.parseCWData(sMessage);
			String sSignature = CWDataUtil.getRequiredParameter("FUNC",
					"TEMPLATE_FUNC", cwData, sMessage);
			if (sSignature == null) {
				return;
			}

			String sTypes = CWDataUtil.getRequiredParameter(FO_USED_TYPES, cwData, sMessage);
			if (sTypes == null) {
				return;
			}

			_method2types.put(sSignature, sTypes);
		} else if ("INTERNAL-METRICS-METHODS2".equals(sRuleId)) {
			_methodsDataCollector.processOutcome(sMessage, false);
		} else {
			super.processMetricRuleOutcomes(sRuleId, input, sourceRange, sMessage);
		}
	}

	public String getId() {
		return ID;
	}

	private static void parseAndCollectTypes(String sTypes, Collection<String> types) {
		String[] asTypes = sTypes.split("@");
		types.addAll(Arrays.asList(asTypes));
	}

	public void cleanup() {
		_method2types = null;
		_type2Types = null;
	}
}
