/*
 * Computes, for each type, the sum of the SCC values of its methods. processMetricRuleOutcomes
 * routes each outcome by rule id: method lists go to the shared method collector, type outcomes go
 * to the superclass's type and location tracking, and CC outcomes fill a per-method value map.
 * getResults then walks the known types, looks up each type's methods and adds up their stored
 * values. All outcomes must be processed before getResults, and cleanup comes last because it
 * drops the map.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.cpp.analyzer.metrics.CWDataUtil;
import com.ellelia.xtest.cpp.analyzer.metrics.MetricsResult;
import com.ellelia.xtest.cpp.analyzer.metrics.MetricsResultItem;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.ResultLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WMCEstimator extends AbstractTypeEstimator {

    /**
     * Obtained from the global collectors manager rather than created here, so the method lists it
     * holds come from that manager's collector instance.
     */
    private final FunctionAndMethodsDataCollector _methodsDataCollector = GlobalCollectorsManager.getInstance().getFunctionAndMethodsDataCollector();

    private Map<String, Double> _method2value = new HashMap<>();
    private final static String ID = "METRIC.WMC";

    @Override
    public void processMetricRuleOutcomes(String sRuleId, ITestableInput testable, SourceRange sourceRange, String sMessage) {
        if ("INTERNAL-METRICS-METHODS2".equals(sRuleId)) {
            _methodsDataCollector.processOutcome(sMessage, false);
        } else if ("INTERNAL-METRICS-TYPES".equals(sRuleId)) {
            super.processMetricRuleOutcomes(sRuleId, testable, sourceRange, sMessage);
        } else if ("INTERNAL-METRICS-CC".equals(sRuleId)) {
            Map<String, String> cwData = CWDataUtil.parseCWData(sMessage);
            // The stored key must match the method names later returned by getMethodsForType, or
            // the value is never summed.
            String sMethod = CWDataUtil.getRequiredParameter("FUNC", "TEMPLATE_FUNC", cwData, sMessage);
            Double value = CWDataUtil.extractValue(cwData, "SCC");
            if (value != null) {
                // A later CC outcome for the same FUNC (or TEMPLATE_FUNC) name replaces the earlier
                // value; outcomes without an SCC value are ignored.
                _method2value.put(sMethod, value);
            }
        }
    }

    @Override
    public List<IResult> getResults(Iterable<ITestableInput> scope) {
        List<IResult> results = new ArrayList<>();
        Map<String, ResultLocation> typesAndLocations = getTypesAndLocations();
        for (Map.Entry<String, ResultLocation> typesEntry : typesAndLocations.entrySet()) {

            Collection<String> methods = _methodsDataCollector.getMethodsForType(typesEntry.getKey());
            // A type with no known methods gets 0.0. For example, with methods whose SCC values
            // are 3 and 5 plus one method with no CC data, the missing one is logged and skipped,
            // giving 8.0.
            double value = 0.0;
            for (String method : methods) {

                Double methodValue = _method2value.get(method);
                if (methodValue == null) {
                    Logger.getLogger().warn("Missing data for method " + method + " from type " + typesEntry.getKey());
                    continue;
                }
                value += methodValue;
            }

            String sItemId = CWDataUtil.generateItemId(typesEntry.getValue().getTestableInput(), typesEntry.getKey());
            MetricsResult result = new MetricsResult(getId(), new MetricsResultItem(typesEntry.getValue(), typesEntry.getKey(), sItemId), value);

            // Results whose value is judged negative are dropped before a namespace is resolved.
            if (CWDataUtil.isNegativeResultValue(result)) {
                continue;
            }

            result.setNamespace(getNamespace(typesEntry.getKey()));
            results.add(result);
        }
        return results;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String[] getMetricRuleIds() {
        // These three rule ids are the ones handled by processMetricRuleOutcomes; other ids fall
        // through with no effect.
        return new String[]{"INTERNAL-METRICS-CC", "INTERNAL-METRICS-METHODS2", "INTERNAL-METRICS-TYPES"};
    }

    @Override
    public void cleanup() {
        _method2value = null;
    }
}
