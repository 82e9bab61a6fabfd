/*
 * Specializes the shared NOLIF estimator to report NOSLI values under its own metric id.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

public class NOSLIFEstimator extends AbstractNOLIFEstimator {

    private static final String ID = "METRIC.NOSLIF";

    public String getId() {
        return ID;
    }

    public IEstimatorConstants.NOLI_METRIC_VALUE_TYPES getValueType() {
        return IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.NOSLI;
    }
}
