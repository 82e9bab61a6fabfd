/*
 * Tracks progress of the main testable inputs using aggregate stats timed from the given overall
 * start, labelled as the total ETA and with no count formatter. On an input's final out, it writes
 * a low-severity detail line with that input's shortened path. Sub progress managers can be
 * registered so their runtime feeds the aggregate stats.
 */
package com.ellelia.xtest.common.progress;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.controller.progress.IteratorsProgressManager;
import com.ellelia.xtest.common.nls.NLS;

/**
 * This progress manager handles progress of the main testable.
 */
public final class MainTestablesProgressManager extends ControllerProgressManager {


  public MainTestablesProgressManager( String sTaskName, long lTotalTicks, IProgressMonitor monitor,
                                       long totalStartTime ) {
    super( sTaskName, lTotalTicks, monitor, new AggregateProgressStats( totalStartTime ), null );

    _stats.setTimeLeftLabel( getETALabel( Messages.TOTAL ) );
  }

  @Override
  protected void testableInputOut( ITestableInput input, Integer violationsCount, boolean bFinalOut, boolean bAnalyzed ) {
    if( bFinalOut ) {
      // Stats are removed from the monitor while the detail line is written; they are set again
      // below on every call, final or not.
      _monitor.currentStats( null );
      
      // Print message for last tested file.
      String sMessage = NLS.getFormatted( Messages.MAIN_DETAIL, PathUtil.skipMiddle( TestableInputUtil.getPath( input ) ) );
      _monitor.currentDetail( sMessage, MessageSeverity.LOW );
    }
    _monitor.currentStats( _stats );
  }

  /**
   * Register a sub progress manager to measure runtime of inner tools.
   * 
   * @param progressManager
   */
  public void addSubProgressManager( IteratorsProgressManager<?> progressManager ) {
    ( (AggregateProgressStats)_stats ).addSubProgressManager( progressManager );
  }

}
