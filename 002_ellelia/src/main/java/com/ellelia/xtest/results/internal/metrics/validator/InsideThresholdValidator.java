/*
 * Accepts only values strictly between the two bounds; for example, bounds 2 and 8 accept 5 but
 * reject 2, 8 and 9. The message reports the name, the value and both bounds.
 */
package com.ellelia.xtest.results.internal.metrics.validator;

import com.ellelia.xtest.common.nls.NLS;

public class InsideThresholdValidator implements IMetricThresholdValidator {

  private final Double _biggerThan;
  private final Double _lowerThan;


  public InsideThresholdValidator(final Double biggerThan, final Double lowerThan) {
    _biggerThan = biggerThan;
    _lowerThan = lowerThan;
  }


  @Override
  public boolean accepts(final double value) {

    if (value > _biggerThan && value < _lowerThan) {
      return true;
    }
    return false;
  }


  @Override
  public String getThresholdMessage(String sMetricName, double metricValue) {
    return NLS.getFormatted(Messages.INSIDE_VIOLATION_MESSAGE, sMetricName, metricValue, _biggerThan, _lowerThan);
  }
}
