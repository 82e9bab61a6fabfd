/*
 * Configures the shared single-value estimator to read the PARAMNO count from one function rule,
 * naming each item by SIGNATURE or TEMPLATE_FUNC.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

public class NOPARFuncEstimator extends AbstractSingleValueEstimator {

    private static final String RULE_ID = "INTERNAL-METRICS-FUNCTIONS2";

    private static final String ID = "METRIC.NOPAR";

    protected String[] getRuleIds() {
        return new String[]{RULE_ID};
    }

    protected String getValueFieldName() {
        return "PARAMNO";
    }

    public String getId() {
        return ID;
    }

    protected String getMethodFieldName() {
        return "SIGNATURE";
    }

    protected String getTemplateFieldName() {
        return "TEMPLATE_FUNC";
    }
}
