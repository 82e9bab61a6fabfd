/*
 * Combines a parameter-count estimator for functions and one for methods behind a single
 * estimator. Every outcome is passed to both children, and each one decides by rule id whether to
 * use it. Results and rule ids are the children's lists joined in array order.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.cpp.api.metrics.IMetricsEstimator;
import com.ellelia.xtest.results.api.IResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * NOPARFuncEstimator && NOPARMethodsEstimator results aggregator.
 */
public class NOPAREstimator implements IMetricsEstimator {
    /**
     * Order here fixes the order of results and rule ids. Each child keeps its own state.
     */
    private final IMetricsEstimator[] _estimators = new IMetricsEstimator[]{
            new NOPARFuncEstimator(),
            new NOPARMethodsEstimator()};

    private static final String ID = "METRIC.NOPAR";

    public void processMetricRuleOutcomes(String sRuleId, ITestableInput input, SourceRange sourceRange, String sMessage) {
        for (IMetricsEstimator estimator : _estimators) {
            estimator.processMetricRuleOutcomes(sRuleId, input, sourceRange, sMessage);
        }
    }

    public List<IResult> getResults(Iterable<ITestableInput> scope) {
        // A new list is built on every call, so the children's own result lists are not changed.
        // Function results come before method results.
        List<IResult> results = new ArrayList<IResult>();
        for (IMetricsEstimator estimator : _estimators) {
            results.addAll(estimator.getResults(scope));
        }
        return results;
    }

    public String getId() {
        return ID;
    }

    public String[] getMetricRuleIds() {
        List<String> rulesIds = new ArrayList<String>();
        for (IMetricsEstimator estimator : _estimators) {
            rulesIds.addAll(Arrays.asList(estimator.getMetricRuleIds()));
        }
        // Rule ids that both children report appear twice; nothing is merged.
        return rulesIds.toArray(new String[rulesIds.size()]);
    }

    /**
     * Cleanup is not forwarded to the two children.
     */
    public void cleanup() {
        //no cleanup needed
    }
}
