/*
 * Specializes the shared NOLIF estimator to report NOPLI values under its own metric id.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

public class NOPLIFEstimator extends AbstractNOLIFEstimator {

    private static final String ID = "METRIC.NOPLIF";

    public String getId() {
        return ID;
    }

    public IEstimatorConstants.NOLI_METRIC_VALUE_TYPES getValueType() {
        return IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.NOPLI;
    }
}
