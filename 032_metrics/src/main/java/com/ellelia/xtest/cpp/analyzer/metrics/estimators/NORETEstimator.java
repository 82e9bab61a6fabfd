/*
 * Reads the NORET value for both functions and methods from one rule, naming each item by FUNC or
 * TEMPLATE_FUNC. It switches on all three data requirements, for types, functions and methods, so
 * namespaces and owning types can be resolved.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

/**
 * Returns NORET for functions and methods.
 * <p>
 * Processed rules: INTERNAL-METRICS-NORET.
 * </p>
 */
public class NORETEstimator extends AbstractSingleValueEstimator {

    private static final String RULE_ID = "INTERNAL-METRICS-NORET";

    private static final String ID = "METRIC.NORET";

    protected String[] getRuleIds() {
        return new String[]{RULE_ID};
    }

    protected String getValueFieldName() {
        return "NORET";
    }

    public String getId() {
        return ID;
    }

    protected String getMethodFieldName() {
        return "FUNC";
    }

    protected String getTemplateFieldName() {
        return "TEMPLATE_FUNC";
    }

    protected boolean requireTypesData() {
        return true;
    }

    protected boolean requireFunctionsData() {
        return true;
    }

    protected boolean requireMethodsData() {
        return true;
    }
}
