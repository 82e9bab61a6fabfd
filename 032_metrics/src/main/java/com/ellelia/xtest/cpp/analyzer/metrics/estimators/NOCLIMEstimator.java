/*
 * Binds the METRIC.NOCLIM identifier to the NOCLI value kind; computing and reporting the values
 * is left to AbstractNOLIMEstimator.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

public class NOCLIMEstimator extends AbstractNOLIMEstimator {
  private static final String ID = "METRIC.NOCLIM";

  @Override
  public String getId() {
    return ID;
  }

  @Override
  protected IEstimatorConstants.NOLI_METRIC_VALUE_TYPES getMetricKind() {
    return IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.NOCLI;
  }
}
