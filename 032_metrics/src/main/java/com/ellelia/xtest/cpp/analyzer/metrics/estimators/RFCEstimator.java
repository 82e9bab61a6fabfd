/*
 * Computes, for each known type, the number of its methods plus the number of distinct functions
 * those methods call. Call lists are stored per signature from one rule, and a global collector
 * maps methods to types from the methods rule. All other rules go to the base class, which
 * supplies type locations and namespaces. Everything is combined in getResults, so every outcome
 * should be processed first.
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
import java.util.List;
import java.util.Map;

public class RFCEstimator extends AbstractTypeEstimator {

    private final FunctionAndMethodsDataCollector _methodsDataCollector = GlobalCollectorsManager.getInstance()
                                                                                                 .getFunctionAndMethodsDataCollector();
    /**
     * Maps a function signature to its raw call list, whose entries are joined with '@'.
     */
    private Map<String, String> _rfcData = new HashMap<String, String>();

    private static final String RULE_ID = "INTERNAL-METRICS-RFC_METHODS";

    private static final String ID = "METRIC.RFC";

    public String getId() {
        return ID;
    }

    public void processMetricRuleOutcomes(String sRuleId, ITestableInput input, SourceRange sourceRange, String sMessage) {
        if (RULE_ID.equals(sRuleId)) {
            final Map<String, String> cwData = CWDataUtil.parseCWData(sMessage);
            String sSignature = CWDataUtil.getRequiredParameter("FUNC", "TEMPLATE_FUNC", cwData, sMessage);
            // The first outcome for a signature wins, and later outcomes for the same signature
            // are ignored.
            if (_rfcData.containsKey(sSignature)) {
                return;
            }

            if (sSignature != null) {
                final String sCalledFunctions = CWDataUtil.getRequiredParameter("RFC_CALLED_FUNCTIONS", cwData, sMessage);
                if (sCalledFunctions != null) {
                    _rfcData.put(sSignature, sCalledFunctions);
                }
            }
        }
        else if ("INTERNAL-METRICS-METHODS2".equals(sRuleId)) {
            _methodsDataCollector.processOutcome(sMessage, false);
        }
        else {
            super.processMetricRuleOutcomes(sRuleId, input, sourceRange, sMessage);
        }
    }

    public String[] getMetricRuleIds() {
        return new String[]{RULE_ID,
                            "INTERNAL-METRICS-METHODS2",
                            "INTERNAL-METRICS-TYPES"};
    }

    public List<IResult> getResults(Iterable<ITestableInput> scope) {
        final List<IResult> results = new ArrayList<IResult>();

        final Map<String, ResultLocation> typesAndLocations = getTypesAndLocations();
        for (Map.Entry<String, ResultLocation> typesEntry : typesAndLocations.entrySet()) {
            final Collection<String> methods = _methodsDataCollector.getMethodsForType(typesEntry.getKey());
            final Collection<String> calledFunctions = new HashSet<String>();
            for (String sMethod : methods) {
                final String sCalledFunctions = _rfcData.get(sMethod);
                // A method without call data is logged and skipped here, but it is still counted
                // through methods.size() below.
                if (sCalledFunctions == null) {
                    Logger.getLogger().warn("Missing data for method " + sMethod + " for type " + typesEntry.getKey());
                    continue;
                }

                // A blank call list adds no called functions.
                if (UString.isEmptyStringTrimmed(sCalledFunctions)) {
                    continue;
                }
                // For example, "a@b@a" splits into a, b, a, and the set keeps only a and b.
                final String[] asCalledFunctions = sCalledFunctions.split("@");
                calledFunctions.addAll(Arrays.asList(asCalledFunctions));
            }

            // For example, a type with 2 methods whose call lists are "f@g" and "g@h" gives 2 + 3
            // = 5, because g is counted once.
            double value = methods.size() + calledFunctions.size();
            final String sItemId = CWDataUtil.generateItemId(typesEntry.getValue().getTestableInput(), typesEntry.getKey());
            final MetricsResult result = new MetricsResult(getId(), new MetricsResultItem(typesEntry.getValue(),
                                                                                          typesEntry.getKey(),
                                                                                          sItemId), value);
            // Negative values are skipped and get no namespace.
            if (CWDataUtil.isNegativeResultValue(result)) {
                continue;
            }

            result.setNamespace(getNamespace(typesEntry.getKey()));
            results.add(result);
        }
        return results;
    }

    /**
     * Only the call map is released; the global methods collector is left as it is.
     */
    public void cleanup() {
        _rfcData = null;
    }
}
