/*
 * Accepts only values strictly below the bound; for example, a bound of 5 accepts 4.9 but rejects
 * 5. The message reports the name, the value and the bound.
 */
package com.ellelia.xtest.results.internal.metrics.validator;

import com.ellelia.xtest.common.nls.NLS;

public class LowerThanThresholdValidator implements IMetricThresholdValidator {

  private final Double _lowerThan;


  public LowerThanThresholdValidator(final Double lowerThan) {
    _lowerThan = lowerThan;
  }


  @Override
  public boolean accepts(final double value) {

    if (value < _lowerThan) {
      return true;
    }
    return false;
  }


  @Override
  public String getThresholdMessage(String sMetricName, double metricValue) {
    return NLS.getFormatted(Messages.LOWER_THAN_VIOLATION_MESSAGE, sMetricName, metricValue, _lowerThan);
  }
}
