/*
 * Supplies the METRIC.NOCLIT identifier and selects NOCLI as the value type used by the inherited
 * AbstractNOLITEstimator logic.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

public class NOCLITEstimator extends AbstractNOLITEstimator {
  private static final String ID = "METRIC.NOCLIT";

  @Override
  public String getId() {
    return ID;
  }

  @Override
  IEstimatorConstants.NOLI_METRIC_VALUE_TYPES getMetricValueType() {
    return IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.NOCLI;
  }
}
