/*
 * Specializes the shared NOLIT estimator with the NOPLI value type, reported under its own id.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

public class NOPLITEstimator extends AbstractNOLITEstimator {

    private static final String ID = "METRIC.NOPLIT";

    public String getId() {
        return ID;
    }

    IEstimatorConstants.NOLI_METRIC_VALUE_TYPES getMetricValueType() {
        return IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.NOPLI;
    }

}
