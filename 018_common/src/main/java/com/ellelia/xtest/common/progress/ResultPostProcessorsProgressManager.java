/*
 * Tracks progress of result post-processing, sized as testables times analyzers. A final output
 * posts a low-severity detail naming the input, while any other output refreshes the monitor
 * through the inherited updateMonitor.
 */
package com.ellelia.xtest.common.progress;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.controller.progress.PostProcessorCountFormatter;
import com.ellelia.xtest.common.controller.progress.ResultsProgressCountFormatter;
import com.ellelia.xtest.common.nls.NLS;

public final class ResultPostProcessorsProgressManager extends ControllerProgressManager
{
  public ResultPostProcessorsProgressManager( long lTotalTestables, IProgressMonitor monitor, int numberOfAnalyzers )
  {
    // For example, 25 testables with 2 analyzers give a task of 50.
    super( Messages.RESULTS, lTotalTestables * numberOfAnalyzers,
           monitor,
           new ProfilerProgressStats( "Result Processors Profiler" ),
           getCountFormatter() );
    _stats.setTimeLeftLabel( getETALabel( Messages.RESULTS ) );
  }
  
  private static ResultsProgressCountFormatter getCountFormatter(){
    return new PostProcessorCountFormatter();
  }

  @Override
  protected void testableInputOut( ITestableInput input, Integer resultsCount, boolean bFinalOut, boolean bAnalyzed )
  {
    if( bFinalOut ) {
      // The input path goes through PathUtil.skipMiddle before it is formatted into the detail
      // text.
      String message = NLS.getFormatted( Messages.POST_PROCESSORS_DETAIL, PathUtil.skipMiddle( TestableInputUtil.getPath( input ) ) );
      // LOW severity marks these per-input messages as the least pressing; a final output shows
      // only this detail and does not call updateMonitor.
      _monitor.currentDetail( message, MessageSeverity.LOW );
    } else {
      updateMonitor();
    }
  }
}
