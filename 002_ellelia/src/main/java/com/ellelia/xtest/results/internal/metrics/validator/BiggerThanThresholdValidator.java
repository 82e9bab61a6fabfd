/*
 * Accepts a metric value only when it is strictly greater than the bound; for example, a bound of
 * 10 accepts 10.5 but rejects 10 itself. The message reports the metric name, the value and the
 * bound.
 */
package com.ellelia.xtest.results.internal.metrics.validator;

import com.ellelia.xtest.common.nls.NLS;

public class BiggerThanThresholdValidator implements IMetricThresholdValidator {

  private final double _biggerThan;


  /**
   * Creates instance of {@code BiggerThanThresholdValidator}.
   * @param biggerThan value that accepted metric values must exceed
   */
  public BiggerThanThresholdValidator(double biggerThan) {
    _biggerThan = biggerThan;
  }


  @Override
  public boolean accepts(final double value) {
    if (value > _biggerThan) {
      return true;
    }
    return false;
  }


  @Override
  public String getThresholdMessage(final String sMetricName, final double metricValue) {
    return NLS.getFormatted(Messages.BIGGER_THAN_VIOLATION_MESSAGE, sMetricName, metricValue, _biggerThan);
  }

}
