/*
 * Reads the NOPRIVTMIT field from the rule it shares with the NOPROTMIT and NOPUBMIT estimators.
 * Items are named by CLASS or TEMPLATE_TYPE, and type data is required for namespaces.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

public class NOPRIVMITEstimator extends AbstractSingleValueEstimator {

    private static final String RULE_ID = "INTERNAL-METRICS-NOMEMIT";

    private static final String ID = "METRIC.NOPRIVMIT";

    protected String[] getRuleIds() {
        return new String[]{RULE_ID};
    }

    protected String getValueFieldName() {
        return "NOPRIVTMIT";
    }

    public String getId() {
        return ID;
    }

    protected boolean requireTypesData() {
        return true;
    }

    protected String getTypeFieldName() {
        return "CLASS";
    }

    protected String getTemplateFieldName() {
        return "TEMPLATE_TYPE";
    }
}
