package com.ellelia.xtest.results.internal.goals;

import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.rules.ViolationRuleUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Filter class for filtering results based on their severities.
 *
 */
public class SeverityFilter extends ViolationsFilter {
  /**
   * The sorted array gives order-independent equals and hashCode; the set gives fast lookup.
   */
  private final int[] _aAcceptedSeverities;
  private final Set<Integer> _acceptedSeverities = new HashSet<>();

  public SeverityFilter(int[] aAcceptedSeverities) {
    _aAcceptedSeverities = aAcceptedSeverities;
    // Sorts the caller's array in place, so the caller sees it reordered.
    Arrays.sort(_aAcceptedSeverities);

    for (int severity : aAcceptedSeverities) {
      _acceptedSeverities.add(UInteger.get(severity));
    }
  }

  /**
   * @return the accepted severities, sorted
   */
  public int[] getAcceptedSeverities() {
    return _aAcceptedSeverities;
  }

  /**
   * Method checks if given violation has severity which is included in list of allowed severities.
   *
   * @param violation the violation to check
   */
  @Override
  public boolean accepts(IViolation violation) {
    int violSeverity = ViolationRuleUtil.getSeverity(violation);
    return _acceptedSeverities.contains(UInteger.get(violSeverity));
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof SeverityFilter)) {
      return false;
    }
    return Arrays.equals(_aAcceptedSeverities, ((SeverityFilter)obj)._aAcceptedSeverities);
  }

  @Override
  public int hashCode() {
    int result = 0;
    for (int severity : _aAcceptedSeverities) {
      // Consistent with equals because the array is sorted; for {1, 3} the hash is 31*1+3 = 34.
      result = 31 * result + severity;
    }
    return result;
  }
}
