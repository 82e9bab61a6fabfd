/*
 * Drives a progress monitor for controller operations on top of the results-iterator progress
 * manager. The constructor installs the given count formatter on the monitor and sets how many
 * ticks must pass before a time estimate appears. Each violation passed out bumps the formatter's
 * count, and each scope result that has an input counts as an analyzed input with no violations.
 * The shared stats object is pushed to the monitor on every update and at the end, where any ticks
 * short of the expected total are logged and added.
 */
package com.ellelia.xtest.common.progress;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;
import com.ellelia.xtest.common.controller.progress.ResultsIteratorsProgressManager;
import com.ellelia.xtest.common.controller.progress.ResultsProgressCountFormatter;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.scope.api.IScopeResult;

/**
 * Used for updating the progress monitor for controller operations. It can count
 * violations in Report items.
 */
public abstract class ControllerProgressManager extends ResultsIteratorsProgressManager {

  /**
   * Creates a progress manager expecting lTotalTicks ticks.
   */
  protected ControllerProgressManager( String sTaskName, long lTotalTicks, IProgressMonitor monitor, AbstractProgressStats stats, ResultsProgressCountFormatter countFormatter ) {
    super( sTaskName, lTotalTicks, monitor, getDisplayHints() );
    _countFormatter = countFormatter;
    // The formatter may be null, as the main testables subclass passes, so doItemOut checks it
    // before counting.
    _monitor.setCountFormatter( _countFormatter );
    _stats = stats;

    // The estimate waits for 100 ticks or 3% of the total, whichever is larger. For 10,000 total
    // ticks, 3% gives 300, so 300 ticks are used; intValue truncates any fraction.
    int nRefreshRate = 100;
    int nTimeLeftLabelTicks = Double.valueOf( 0.03 * _lTotalTicks ).intValue();
    
    _stats.setTicksBeforeEstimate( Math.max( nRefreshRate, nTimeLeftLabelTicks ) );
  }

  private static ProgressDisplayHints getDisplayHints() {
    ProgressDisplayHints displayHints = ProgressDisplayHints.highSeverityForTaskEdges( MessageSeverity.NORMAL );
    displayHints.bShowTicksInIntervals = true;
    return displayHints;
  }

  protected void doItemOut( IResult resultItem ) {
    // Only violations are counted; every result item still reaches the superclass.
    if( resultItem instanceof IViolation ) {
      if( _countFormatter != null ) {
        _countFormatter.addItem();
      }
    }
    super.doItemOut( resultItem );
  }

  //Track rejection of Scope input to keep progress accurate.  Scope
  //entries contain files or directories with empty contents.
  protected void processOutScopeResult( IScopeResult scoperesult ) {
    ITestableInput input = scoperesult.getInput();
    // A scope result without an input is skipped, so it takes no tick.
    if( input == null ) {
      return;
    }
    final int nNoViolations  = 0;
    final boolean bFinalUpdate = false;
    final boolean bAnalyzed = true;
    testableInputOut( input, nNoViolations, bFinalUpdate, bAnalyzed );
  }
  
  protected void allOut() {
    // Missing ticks are added before the final stats and superclass completion. With 500 expected
    // and 480 gathered, a warning is logged and 20 ticks are added; if gathered meets or exceeds
    // the total, nothing is added.
    addMissedTicksIfNeeded();
    _monitor.currentStats( _stats );
    super.allOut();
  }

  private void addMissedTicksIfNeeded() {
    long lMissedTicks = _lTotalTicks - _monitor.getGatheredTicks();
    if( lMissedTicks > 0 ) {
      Logger.getLogger().warn( lMissedTicks + " ticks not performed for " + this.getClass().getName() );
      _monitor.ticks( lMissedTicks );
    }
  }

  
  protected void updateMonitor() {
    _monitor.currentStats( _stats );
    super.updateMonitor();
  }

  static String getETALabel( String sTaskName ) {
    return NLS.getFormatted( ">>> {0} {1}", sTaskName, Messages.ETA_LABEL ); //$NON-NLS-1$
  }

  /** Displays special metrics about violations. */
  private ResultsProgressCountFormatter _countFormatter = null;
}
