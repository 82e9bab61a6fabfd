/*
 * Specializes the shared NOLIT estimator with the NOSLI value type, reported under its own id.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

public class NOSLITEstimator extends AbstractNOLITEstimator {

    private static final String ID = "METRIC.NOSLIT";

    public String getId() {
        return ID;
    }

    IEstimatorConstants.NOLI_METRIC_VALUE_TYPES getMetricValueType() {
        return IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.NOSLI;
    }
}
