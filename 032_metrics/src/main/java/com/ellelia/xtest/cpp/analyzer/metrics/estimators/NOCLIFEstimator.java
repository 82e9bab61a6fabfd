/*
 * Supplies the METRIC.NOCLIF identifier and selects NOCLI as the value type used by the inherited
 * AbstractNOLIFEstimator logic.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

public class NOCLIFEstimator extends AbstractNOLIFEstimator {
  private static final String ID = "METRIC.NOCLIF";

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public IEstimatorConstants.NOLI_METRIC_VALUE_TYPES getValueType() {
    return IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.NOCLI;
  }

}
