/*
 * Accepts values strictly below the lower bound or strictly above the upper one; for example,
 * bounds 2 and 8 accept 1 and 9 but reject 2, 5 and 8. The constructor takes the lower bound
 * first.
 */
package com.ellelia.xtest.results.internal.metrics.validator;

import com.ellelia.xtest.common.nls.NLS;

public class OutsideThresholdValidator implements IMetricThresholdValidator {

  private final Double _lowerThan;
  private final Double _biggerThan;


  public OutsideThresholdValidator(final Double lowerThan, final Double biggerThan) {
    _lowerThan = lowerThan;
    _biggerThan = biggerThan;
  }


  @Override
  public boolean accepts(final double value) {
    if (value < _lowerThan || value > _biggerThan) {
      return true;
    }
    return false;
  }


  @Override
  public String getThresholdMessage(String sMetricName, double metricValue) {
    return NLS.getFormatted(Messages.OUTSIDE_VIOLATION_MESSAGE, sMetricName, metricValue, _lowerThan, _biggerThan);
  }
}
