/*
 * Measures elapsed time from a start instant and builds its time-left estimate by summing the ETAs
 * of registered iterator progress managers. This replaces the tick-average estimate inherited from
 * the base class.
 */
package com.ellelia.xtest.common.progress;

import com.ellelia.xtest.common.controller.progress.IteratorsProgressManager;

import java.util.ArrayList;
import java.util.List;

public class AggregateProgressStats extends AbstractProgressStats {

  private long _lStartTime = 0;
  private final List<IteratorsProgressManager<?>> _subProgressManagers = new ArrayList<IteratorsProgressManager<?>>();

  public AggregateProgressStats( long startTime ) {
    // The label constructor takes the construction time as the start time.
    _lStartTime = startTime;
  }

  public void addSubProgressManager( final IteratorsProgressManager<?> subProgressManager ) {
    _subProgressManagers.add( subProgressManager );
  }

  /**
   * Stamps the start at construction and passes the label on; the millisecond constructor leaves
   * the label null.
   */
  public AggregateProgressStats( final String sLabel ) {
    super(sLabel);
    _lStartTime = System.currentTimeMillis();
  }

  ////////////////////////////////////////////////////////////////////////////
  // IProgressStats interface implementation

  public long getTotalTime() {
    return ( System.currentTimeMillis() - _lStartTime );
  }

  @Override
  public long getTimeLeftEstimate( long lGatheredTicks, long lRemainingTicks ) {
    // Both tick arguments are ignored, and with no registered managers the sum stays 0. Any
    // manager reporting -1 makes the whole estimate unknown; for example, ETAs 2000 and -1 give
    // -1.
    long totalEta = 0;
    for( IteratorsProgressManager<?> iteratorManager: _subProgressManagers ) {
      long subEta = iteratorManager.getETA();
      if (subEta == -1) {
        return -1;
      }
      totalEta += iteratorManager.getETA();
    }

    return totalEta;
  }

}
