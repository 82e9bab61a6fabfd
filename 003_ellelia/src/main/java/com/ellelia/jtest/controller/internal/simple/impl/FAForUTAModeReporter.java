/*
 * Result reporter that ignores report opening and individual results. On close it stops a
 * stopwatch the caller has already started and writes the elapsed time to the application console
 * at high severity. It then ends the progress monitor's task.
 */
package com.ellelia.jtest.controller.internal.simple.impl;

import com.google.common.base.Stopwatch;
import com.ellelia.jtest.controller.api.configuration.IJtestApplicationContext;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultReporterService;
import com.ellelia.xtest.services.api.IControllerInfo;

import java.util.concurrent.TimeUnit;

/**
 * {@link IResultReporterService} implementation which only reports the
 * execution time when the report is closed.
 */
public class FAForUTAModeReporter implements IResultReporterService {

  /**
   * The stopwatch must be running, because Guava's Stopwatch.stop throws IllegalStateException if
   * it is already stopped.
   */
  public FAForUTAModeReporter(IJtestApplicationContext context, Stopwatch startedStopwatch) {
    _context = context;
    _stopwatch = startedStopwatch;
  }

  @Override
  public String getId() {
    return FAForUTAModeReporter.class.getName();
  }

  @Override
  public void openReport(IControllerInfo controllerInfo) {}

  @Override
  public void reportResult(IResult result, IProgressMonitor monitor) {}

  @Override
  public void closeReport(IProgressMonitor monitor) {
    // Because of the stop call, closeReport can run only once per stopwatch.
    _stopwatch.stop();
    // elapsed(SECONDS) truncates, so 1.9 seconds is printed as 1.
    _context.getConsole().writeln(
        NLS.bind(Messages.SimpleReporter_EXECUTION_TIME, Long.valueOf(_stopwatch.elapsed(TimeUnit.SECONDS))),
        MessageSeverity.HIGH);
    monitor.endTask();
  }

  private final IJtestApplicationContext _context;
  private final Stopwatch _stopwatch;
}
