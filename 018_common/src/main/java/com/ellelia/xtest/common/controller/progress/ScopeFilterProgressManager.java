/*
 * Reports progress while a scope filter iterates testable inputs. For each item that leaves the
 * iteration, it checks whether this filter rejected it. A rejection posts a low-severity detail
 * with the shortened path. Every outcome is tallied in a count formatter that the constructor
 * installs on the monitor, and the monitor is then refreshed. Because the formatter is attached at
 * construction, every later monitor update shows the rejected count.
 */
package com.ellelia.xtest.common.controller.progress;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.progress.AbstractProgressStats;
import com.ellelia.xtest.scope.api.ScopeAttributes;

public final class ScopeFilterProgressManager extends IteratorsProgressManager<ITestableInput> {

  private final String _sFilterId;
  private final ScopeFilterProgressCountFormatter _counter;

  public ScopeFilterProgressManager( String sFilterId, AbstractProgressStats stats, IProgressMonitor monitor ) {
    super(NLS.getFormatted(Messages.SCOPE, sFilterId), monitor, getDisplayHints());
    _sFilterId= sFilterId;
    _stats = stats;
    _counter = new ScopeFilterProgressCountFormatter();
    monitor.setCountFormatter(_counter); 
  }

  /**
   * Hints are normal severity, with tick counts shown per interval and interval messages capped at
   * low severity. Low is the severity the per-item rejection details use.
   */
  private static ProgressDisplayHints getDisplayHints() { 
    final ProgressDisplayHints hints= ProgressDisplayHints.severity( MessageSeverity.NORMAL );
    hints.bShowTicksInIntervals= true;
    hints.intervalsMaxSeverity= MessageSeverity.LOW;
    return hints;
  }
  

  @Override
  protected void itemOut( ITestableInput item ) {
    final String sRejectedFilterId= ScopeAttributes.getRejectedByFilterId( item );
    // The comparison starts from this filter's own id, so a null rejecting id yields false. Items
    // that were not rejected, or were rejected by another filter, count as accepted.
    if( _sFilterId.equals( sRejectedFilterId ) ) {
      final String sMessage= NLS.getFormatted( Messages.REJECTED,
                                               PathUtil.skipMiddle( TestableInputUtil.getPath( item ) ) );
      _monitor.currentDetail( sMessage, MessageSeverity.LOW );
      _counter.addItem(false);
    } else {
        _counter.addItem(true);
    }
    // Called after the tally, so the refreshed text already includes this item.
    updateMonitor();
  }

}
