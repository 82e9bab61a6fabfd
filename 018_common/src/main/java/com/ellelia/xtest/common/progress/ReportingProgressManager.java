/*
 * Tracks progress of the reporting phase: the task is sized as one step per testable per analyzer,
 * and each output that is not final refreshes the monitor.
 */
package com.ellelia.xtest.common.progress;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.controller.progress.ResultsProgressCountFormatter;
import com.ellelia.xtest.common.nls.NLS;

public final class ReportingProgressManager extends ControllerProgressManager
{

  public ReportingProgressManager( long lTotalTestables, IProgressMonitor monitor, int numberOfAnalyzers )
  {
    // Total work is testables times analyzers; for example, 40 testables with 3 analyzers give
    // 120.
    super( Messages.REPORTING, lTotalTestables * numberOfAnalyzers,
           monitor,
           new ProfilerProgressStats( "Reports Profiler" ),
           getCountFormatter() );
    _stats.setTimeLeftLabel( getETALabel( Messages.REPORTING ) );
  }
  
  private static ResultsProgressCountFormatter getCountFormatter(){
    return new ResultsProgressCountFormatter() {
      // The base tick text is dropped, so the message shows only the results count.
      protected String getMessage(String baseTickInfo,int results){
        return NLS.getFormatted( Messages.REPORTER_IN_PROGRESS_NO_INPUTS, results );
       }
    };
  }

  @Override
  protected void testableInputOut( ITestableInput input, Integer resultsCount, boolean bFinalOut, boolean bAnalyzer )
  {
    // Final outputs leave the monitor untouched, so only the non-final passes drive the progress.
    if( !bFinalOut ) {
      updateMonitor();
    }
  }
}
