/*
 * Reports the progress of ScopeAnalyzer: the constructor sets the localized name, low-severity
 * hints with interval ticks, and an "analyzed" count formatter on the monitor. When
 * processOutScopeResult receives a result that has an input, it posts a detail line with the
 * shortened path of that input and refreshes the monitor.
 */
package com.ellelia.xtest.scope.internal;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;
import com.ellelia.xtest.common.controller.progress.ResultsIteratorsProgressManager;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.progress.AbstractProgressStats;
import com.ellelia.xtest.common.progress.NumbersCountFormatter;
import com.ellelia.xtest.scope.api.IScopeResult;

/**
 * Progress manager implementation for
 * <code>ScopeAnalyzer</code>.
 *
 */
public final class ScopeAnalyzerProgressManager extends ResultsIteratorsProgressManager
{
  public ScopeAnalyzerProgressManager( AbstractProgressStats stats, IProgressMonitor monitor )
  {
    super( Messages.SCOPE_ANALYZER_NAME, monitor, getDisplayHints() );
    
    _stats = stats;
    
    // This call requires a non-null monitor, which ScopeAnalyzer ensures through
    // ProgressMonitorUtil.nonNull.
    monitor.setCountFormatter( new NumbersCountFormatter( Messages.ANALYZED ) );
  }
  
  private static ProgressDisplayHints getDisplayHints()
  {
    ProgressDisplayHints hints = ProgressDisplayHints.severity( MessageSeverity.LOW );
    hints.bShowTicksInIntervals = true;
    return hints;
  }
  
  @Override
  protected void testableInputOut( final ITestableInput input, Integer violationsCount, boolean bFinalOut, boolean bAnalyzed )
  {
    // The path is shortened by PathUtil.skipMiddle before it goes into ANALYZED_PATTERN. The count
    // and flag parameters are not used by this override.
    String sMessage = NLS.getFormatted( Messages.ANALYZED_PATTERN, new Object[]{ PathUtil.skipMiddle( TestableInputUtil.getPath( input ) ) } );
    _monitor.currentDetail( sMessage, MessageSeverity.LOW );
    updateMonitor();
  }
  
  @Override
  protected void processOutScopeResult( IScopeResult item ) 
  {
    ITestableInput input = item.getInput();
    // Results without an input are skipped, so they post no detail line.
    if (input == null) return;
    
    // Scope results carry no violations, so the count passed is 0, with the result marked analyzed
    // and not final.
    testableInputOut( input, 0, false, true );
  } 
}
