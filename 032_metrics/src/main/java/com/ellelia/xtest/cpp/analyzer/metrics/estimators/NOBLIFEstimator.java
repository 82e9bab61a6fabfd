/*
 * Reports the NOBLI kind of line-count value under the id METRIC.NOBLIF, leaving the rest to
 * AbstractNOLIFEstimator.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

public class NOBLIFEstimator extends AbstractNOLIFEstimator {

  private static final String ID = IEstimatorConstants.METRIC_ID_PREFIX + "NOBLIF";

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public IEstimatorConstants.NOLI_METRIC_VALUE_TYPES getValueType() {
    return IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.NOBLI;
  }
}
