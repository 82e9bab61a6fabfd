/*
 * Counts violations per severity value in a six-slot histogram that subclasses share through the
 * protected array.
 */
package com.ellelia.xtest.results.internal.workflow;

import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.rules.ViolationRuleUtil;

abstract public class AbstractSeverityComputer implements ISeverityComputer {

  /***************************************************************************
   * Collect statistics.
   */

  protected void collectStatistics( IViolation viol ) {
    int priority = ViolationRuleUtil.getSeverity( viol );
    // Only severities 0 to 5 are counted. Any other value is logged as an error and dropped.
    if( priority >= 0 && priority < _aHistogram.length ) {
      _aHistogram[priority]++;
    }
    else {
      Logger.getLogger().error( "Invalid violation severity value: " + priority );
    }
  }

  public static void showStatistics() {
  }

  // number of violations per severity value
  protected int[] _aHistogram = new int[6];

}
