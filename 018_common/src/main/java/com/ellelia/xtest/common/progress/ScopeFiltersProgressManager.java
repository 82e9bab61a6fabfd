/*
 * Tracks progress of scope filtering over testable inputs. Each item that comes out is counted as
 * accepted or rejected and gets a detail message whose severity depends on that verdict. The
 * monitor is then refreshed with the current profiler stats. Display hints ask for ticks to be
 * shown in intervals, and the count formatter is installed on the monitor that is passed in.
 */
package com.ellelia.xtest.common.progress;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;
import com.ellelia.xtest.common.controller.progress.IteratorsProgressManager;
import com.ellelia.xtest.common.controller.progress.ScopeFilterProgressCountFormatter;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.scope.api.ScopeAttributes;

public final class ScopeFiltersProgressManager extends IteratorsProgressManager<ITestableInput>
{
  private final ScopeFilterProgressCountFormatter _counter;

  public ScopeFiltersProgressManager( long lTotalTestables, IProgressMonitor monitor )
  {
    super( Messages.SCOPE, lTotalTestables, monitor, getDisplayHints() );
    _stats = new ProfilerProgressStats( "Scope Filters Profiler" );
    // The estimate waits for the larger of 100 ticks or five percent of the total; for example,
    // 4000 total ticks give 200, and 1000 give 100 because 50 is below the floor.
    int fivePercentOfTicks = Double.valueOf( 0.05 * _lTotalTicks ).intValue();
    _stats.setTicksBeforeEstimate( Math.max( 100, fivePercentOfTicks) );
    String sETALabel = ControllerProgressManager.getETALabel( Messages.SCOPE );
    _stats.setTimeLeftLabel(sETALabel);
    _counter = new ScopeFilterProgressCountFormatter();
    monitor.setCountFormatter( _counter );
  }

  private static ProgressDisplayHints getDisplayHints()
  {
    ProgressDisplayHints hints = ProgressDisplayHints.highSeverityForTaskEdges( MessageSeverity.NORMAL );
    hints.bShowTicksInIntervals = true;

    return hints;
  }

  @Override
  protected void allOut()
  {
    _monitor.currentStats( _stats );
    super.allOut();
  }

  @Override
  protected void itemOut( ITestableInput item )
  {
    boolean bAccepted = ScopeAttributes.isAccepted( item );
    // The formatter keeps its own accepted and rejected tally, fed once per item.
    _counter.addItem( bAccepted );
    if( bAccepted ) {
      String sMessage = NLS.getFormatted( Messages.SCOPE_ACCEPTED,
                                          PathUtil.skipMiddle( TestableInputUtil.getPath( item ) ) );
      _monitor.currentDetail( sMessage, MessageSeverity.LOW );
    } else {
      String sMessage = NLS.getFormatted( Messages.SCOPE_REJECTED,
                                          PathUtil.skipMiddle( TestableInputUtil.getPath( item ) ) );
      // Rejections use NORMAL rather than LOW severity.
      _monitor.currentDetail( sMessage, MessageSeverity.NORMAL );
    }
    updateMonitor();
  }

  @Override
  protected void updateMonitor()
  {
    // Stats are pushed before the inherited refresh, so the update carries them.
    _monitor.currentStats( _stats );
    super.updateMonitor();
  }
}
