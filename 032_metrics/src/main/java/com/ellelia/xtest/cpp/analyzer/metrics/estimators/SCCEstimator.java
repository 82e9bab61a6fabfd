/*
 * Reads the SCC value from the CC rule for functions and methods, naming items by FUNC or
 * TEMPLATE_FUNC. It switches on type, function and method data so owning types and namespaces can
 * be resolved.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

public class SCCEstimator extends AbstractSingleValueEstimator {

    private static final String ID = "METRIC.SCC";

    protected String[] getRuleIds() {
        return new String[]{"INTERNAL-METRICS-CC"};
    }

    protected String getValueFieldName() {
        return "SCC";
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
