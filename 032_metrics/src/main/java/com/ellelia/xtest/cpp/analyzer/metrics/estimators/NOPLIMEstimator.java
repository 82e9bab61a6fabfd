/*
 * Specializes the shared NOLIM estimator with the NOPLI metric kind, reported under its own id.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

public class NOPLIMEstimator extends AbstractNOLIMEstimator{

    private static final String ID = "METRIC.NOPLIM";

    public String getId() {
        return ID;
    }

    protected IEstimatorConstants.NOLI_METRIC_VALUE_TYPES getMetricKind() {
        return IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.NOPLI;
    }
}
