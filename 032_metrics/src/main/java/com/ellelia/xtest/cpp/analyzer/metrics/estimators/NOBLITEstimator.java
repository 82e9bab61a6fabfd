/*
 * Supplies the METRIC.NOBLIT identifier and selects NOBLI as the value type used by the inherited
 * AbstractNOLITEstimator logic.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

public class NOBLITEstimator extends AbstractNOLITEstimator {
  private static final String ID = "METRIC.NOBLIT";

  @Override
  public String getId() {
    return ID;
  }

  @Override
  IEstimatorConstants.NOLI_METRIC_VALUE_TYPES getMetricValueType() {
    return IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.NOBLI;
  }
}
