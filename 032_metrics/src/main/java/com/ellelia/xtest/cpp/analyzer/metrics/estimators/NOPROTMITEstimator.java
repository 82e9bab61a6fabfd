/*
 * Reads the NOPROTMIT field from the rule it shares with the NOPRIVMIT and NOPUBMIT estimators.
 * Items are named by CLASS or TEMPLATE_TYPE, and type data is required.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

public class NOPROTMITEstimator extends AbstractSingleValueEstimator {

    private static final String RULE_ID = "INTERNAL-METRICS-NOMEMIT";

    private static final String ID = "METRIC.NOPROTMIT";

    protected String[] getRuleIds() {
        return new String[]{RULE_ID};
    }

    protected String getValueFieldName() {
        return "NOPROTMIT";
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
