/*
 * Tracks the progress of one result post-processor over its output results. The task name is built
 * from the post-processor name, the given stats feed getETA, and the given count formatter is
 * installed on the monitor. Each result the formatter accepts raises its count, and each
 * TestableInfo or scope result with an input ticks the monitor. A final TestableInfo, one without
 * an analyzer id, also reports its input's shortened path as a low-severity detail.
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
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.scope.api.IScopeResult;

public final class ResultPostProcessorProgressManager extends ResultsIteratorsProgressManager
{
  private final ResultsProgressCountFormatter _countFormatter;

  public ResultPostProcessorProgressManager(String sPostProcessorName,
                                            AbstractProgressStats stats,
                                            IProgressMonitor monitor,
                                            ResultsProgressCountFormatter countFormatter,
                                            ProgressDisplayHints hints)
  {
    super(NLS.getFormatted(Messages.RESULT_POSTPROCESSORS, sPostProcessorName),
          monitor, hints);
    _stats = stats;
    _countFormatter = countFormatter;
    // Installed on the monitor argument, not on _monitor; when _monitor is a MonitorWrapper, it
    // forwards this call to that same monitor.
    monitor.setCountFormatter(_countFormatter);
  }

  @Override
  protected void doItemOut(IResult item)
  {
    if (_countFormatter.accepts(item))
    {
      _countFormatter.addItem();
    }
    super.doItemOut(item);
  }

  @Override
  protected void testableInputOut(ITestableInput input, Integer resultsCount,
                                  boolean bFinalOut, boolean bAnalyzed)
  {
    if (bFinalOut)
    {// final output for the input: report it as processed
      String sPath = TestableInputUtil.getPath(input);
      String sDetail = NLS.getFormatted(Messages.PROCESSED, PathUtil.skipMiddle(sPath));
      _monitor.currentDetail(sDetail, MessageSeverity.LOW);
    }
    updateMonitor();
  }

  @Override
  protected void processOutScopeResult(IScopeResult item)
  {
    ITestableInput input = item.getInput();
    if (input == null)
    {
      return;
    }
    // A scope result counts as an analyzed, non-final input with no results, so it ticks but adds
    // no detail line.
    testableInputOut(input, Integer.valueOf(0), false, true);
  }
}
