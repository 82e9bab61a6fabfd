/*
 * Produces one item for each type outcome of the types rule, keyed by its CLASS field.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

import java.util.Map;

public class NOTEstimator extends AbstractSingleValueEstimator {

    private static final String RULE_ID = "INTERNAL-METRICS-TYPES";

    private static final String ID = "METRIC.NOT";

    public String getId() {
        return ID;
    }

    protected String[] getRuleIds() {
        return new String[]{RULE_ID};
    }

    protected String getTypeFieldName() {
        return "CLASS";
    }

    protected String getValueFieldName() {
        return "";
    }

    /**
     * Ignores the parsed data and always returns 1.0, so the value never depends on a message
     * field.
     */
    protected Double calculateValue(Map<String, String> cwData) {
        return 1.0;
    }
}
