/*
 * Binds the METRIC.NOBLIM identifier to the NOBLI value kind; computing and reporting the values
 * is left to AbstractNOLIMEstimator.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

public class NOBLIMEstimator extends AbstractNOLIMEstimator {
  private static final String ID = "METRIC.NOBLIM";

  @Override
  public String getId() {
    return ID;
  }

  @Override
  protected IEstimatorConstants.NOLI_METRIC_VALUE_TYPES getMetricKind() {
    return IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.NOBLI;
  }
}
