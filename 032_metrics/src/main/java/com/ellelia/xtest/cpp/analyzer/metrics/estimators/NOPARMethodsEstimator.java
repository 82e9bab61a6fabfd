/*
 * Records the parameter count of each method declaration and tags it with its class, while type
 * outcomes are fed into a shared collector. Namespaces are looked up only when results are
 * requested, so type outcomes need to be processed before getResults.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.cpp.analyzer.metrics.CWDataUtil;
import com.ellelia.xtest.cpp.analyzer.metrics.MetricsResult;
import com.ellelia.xtest.cpp.analyzer.metrics.MetricsResultItem;
import com.ellelia.xtest.cpp.api.metrics.IMetricsEstimator;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.ResultLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Returns the number of parameters for methods.
 */
public class NOPARMethodsEstimator implements IMetricsEstimator {
    /**
     * Comes from a global manager, so the type data gathered here can be shared with other
     * estimators.
     */
    private final TypeDataCollector _typeDataCollector = GlobalCollectorsManager.getInstance().getTypeDataCollector();
    private List<IResult> _results = new ArrayList<IResult>();
    /**
     * Holds template values already seen. A later outcome with the same template value is dropped,
     * so each template is reported once.
     */
    private Collection<String> _templates = new HashSet<String>();

    private static final String ID = "METRIC.NOPAR";

    public String[] getMetricRuleIds() {
        return new String[]{"INTERNAL-METRICS-METHODS2", "INTERNAL-METRICS-TYPES"};
    }

    public void processMetricRuleOutcomes(String sRuleId, ITestableInput input, SourceRange sourceRange, String sMessage) {
        if ("INTERNAL-METRICS-TYPES".equals(sRuleId)) {
            _typeDataCollector.processTypesOutcome(sMessage);
        }
        else if ("INTERNAL-METRICS-METHODS2".equals(sRuleId)) {
            Map<String, String> cwData = CWDataUtil.parseCWData(sMessage);
            final Double value = CWDataUtil.extractValue(cwData, "PARAMNO");
            // An outcome without a PARAMNO count contributes nothing.
            if (value == null) {
                return;
            }

            // DEF=true with DIT absent or false is dropped. DEF=true with DIT=true is kept, as is
            // any outcome without DEF=true.
            if ("true".equals(CWDataUtil.getParameter("DEF", cwData)) && !"true".equals(CWDataUtil.getParameter("DIT", cwData))) {
                //nie interesuja nas definicje metod
                return;
            }

            final String sTemplate = CWDataUtil.getParameter("TEMPLATE_FUNC", cwData);
            if (!CWDataUtil.isEmptyTemplateValue(sTemplate)) {
                if (_templates.contains(sTemplate)) {
                    return;
                }
                else {
                    _templates.add(sTemplate); //przyjmij, ze niepuste wartosci sa rozne
                }
            }

            // A null from either required lookup drops the outcome without recording anything.
            final String sFunc = CWDataUtil.getRequiredParameter("SIGNATURE", "TEMPLATE_FUNC", cwData, sMessage);
            if (sFunc == null) {
                return;
            }

            final String sClass = CWDataUtil.getRequiredParameter("CLASS", "TEMPLATE_TYPE", cwData, sMessage);
            if (sClass == null) {
                return;
            }

            final String sItemId = CWDataUtil.generateItemId(input, sFunc);
            final MetricsResult result = new MetricsResult(
                    getId(),
                    new MetricsResultItem(new ResultLocation(input, sourceRange), sFunc, sItemId),
                    value);
            // Negative values are discarded before the class is attached.
            if (CWDataUtil.isNegativeResultValue(result)) {
                return;
            }

            // getResults later reads the "type" attribute to look up the namespace.
            result.setType(sClass);
            _results.add(result);
        }
    }

    public List<IResult> getResults(Iterable<ITestableInput> scope) {
        // Namespaces are filled in on every call, so a later call reflects type outcomes processed
        // since. The internal list itself is returned.
        for (IResult result : _results) {
            MetricsResult metricResult = (MetricsResult) result;
            final String sType = metricResult.getAttribute("type");
            metricResult.setNamespace(
                    _typeDataCollector.getNamespace(sType));
        }
        return _results;
    }

    public String getId() {
        return ID;
    }

    public void cleanup() {
        _results = null;
        _templates = null;
    }
}
