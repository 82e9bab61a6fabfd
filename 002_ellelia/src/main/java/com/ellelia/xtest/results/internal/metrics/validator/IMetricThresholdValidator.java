package com.ellelia.xtest.results.internal.metrics.validator;

/**
 * Checks a metric value against the threshold of its rule.
 */
public interface IMetricThresholdValidator {

  /**
   * @return <code>true</code> when the value is within the threshold (no violation)
   */
  public boolean accepts( double value );

  /**
   * @return the message of the violation reported for the value
   */
  public String getThresholdMessage( String sMetricName, double metricValue );

}
