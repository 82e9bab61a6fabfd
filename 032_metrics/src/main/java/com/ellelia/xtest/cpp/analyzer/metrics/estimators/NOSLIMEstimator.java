/*
 * Specializes the shared NOLIM estimator with the NOSLI metric kind, reported under its own id.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

public class NOSLIMEstimator extends AbstractNOLIMEstimator {

    private static final String ID = "METRIC.NOSLIM";

    public String getId() {
        return ID;
    }

    protected IEstimatorConstants.NOLI_METRIC_VALUE_TYPES getMetricKind() {
        return IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.NOSLI;
    }
}
