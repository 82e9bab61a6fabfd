package com.ellelia.xtest.results.internal;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.parallel.IParallelRunner;
import com.ellelia.xtest.common.api.parallel.IParallelWorker;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;
import com.ellelia.xtest.common.api.progress.ProgressMonitorUtil;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.controller.progress.PostProcessorCountFormatter;
import com.ellelia.xtest.common.controller.progress.ResultPostProcessorProgressManager;
import com.ellelia.xtest.common.controller.progress.ResultsProgressCountFormatter;
import com.ellelia.xtest.common.filters.ITypedFilter;
import com.ellelia.xtest.common.iterators.AbstractIterator;
import com.ellelia.xtest.common.iterators.GroupProcessingIterator;
import com.ellelia.xtest.common.iterators.GroupingIterator;
import com.ellelia.xtest.common.iterators.IteratorUtil;
import com.ellelia.xtest.common.iterators.ParallelGroupProcessingIterator;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.progress.AbstractProgressStats;
import com.ellelia.xtest.common.progress.PerformanceMeterProgressStats;
import com.ellelia.xtest.common.services.AbstractSafeServiceFactory;
import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultPostProcessorService;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;
import com.ellelia.xtest.services.api.diagnostics.ServiceDiagnosticCollector;
import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.services.api.license.IParasoftLicensedService;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 *         Abstract result post processor.
 * 
 */
public abstract class AbstractResultPostProcessor
implements IResultPostProcessorService, IParasoftLicensedService, IDiagnosableService {


  /** Adapt profiler identifier. */
  protected static final String ADAPT_PROFILER_ID = "adapt";

  private static final int PARALLEL_JOB_LIMIT = 8;
  private static final String POSTPROCESSOR_LICENSE_INFO_PRINTED_KEY = ".license.info.printed.key";

  private static final String PARALLEL_PROCESS = "parallelProcess";
  private static final String SEQUENTIAL_PROCESS = "process";

  @Override
  public final Iterable<IResult> attachProcessor(Iterable<IResult> inputs, IResultsServiceContext context,
      IProgressMonitor monitor) {
    // Replaces a null monitor so the progress manager below never receives null.
    monitor = ProgressMonitorUtil.nonNull(monitor);

    // Diagnostics are collected before verification and licensing, so disabled processors still
    // report.
    ServiceDiagnosticCollector.collect(this, context);

    // A processor that fails verification adds no iterator layer; the inputs are returned as
    // given.
    if (!verifyProcessor(context)) {
      return inputs;
    }

    if (!isLicenseEnabled(context)) {
      IConsole console = ConsoleServiceUtil.getConsoleSafe(context);
      // print message only once
      boolean bInfoPrinted = ServiceContextLocalData.getBooleanContextData(context, getName() + POSTPROCESSOR_LICENSE_INFO_PRINTED_KEY);
      if (!bInfoPrinted) {
        String sMessage = NLS.getFormatted(Messages.IS_DISABLED_NO_LICENSE, getName());
        console.writeln(sMessage);
        Logger.getLogger().warn(getName() + " is disabled (no license)");
        ServiceContextLocalData.addContextData(context, getName() + POSTPROCESSOR_LICENSE_INFO_PRINTED_KEY, Boolean.TRUE);
      }
      return inputs;
    }

    // Jobs default to 1 with no runner. With a runner reporting 16 and a limit of 8 this gives 8,
    // and with a limit of 1 it gives 1. A limit of 0 or below leaves the runner maximum uncapped.
    int parallelJobs = 1;
    IParallelRunner parallelRunner = ServiceUtil.getService(IParallelRunner.class, context);
    if (parallelRunner != null) {
      // postprocessors have access to parallel services so they can take advantage of that
      parallelJobs = Math.max(parallelJobs, parallelRunner.getMaxParallelJobs());
      // but they can also be limited to a specific number of parallel jobs
      if (getParallelLimit() > 0) {
        parallelJobs = Math.min(parallelJobs, getParallelLimit());
      }
    }

    // The meter id matches the one each iterator uses, so the stats and the per-group timing share
    // a meter.
    String meterId = parallelJobs > 1 ? PARALLEL_PROCESS : SEQUENTIAL_PROCESS;
    AbstractProgressStats stats = new PerformanceMeterProgressStats(getProfileMeter(meterId));

    ResultsProgressCountFormatter countFormatter = getCountFormatter(context);

    ResultPostProcessorProgressManager progressManager = new ResultPostProcessorProgressManager(getName(), stats, monitor, countFormatter,
        getProgressDisplayHints());

    GroupingIterator<IResult> groupingIt = getGroupingIterator(inputs.iterator(), context);

    AbstractIterator<IResult> it = parallelJobs > 1 ?
        new ParallelProcessingIterator(groupingIt, parallelRunner, parallelJobs, context) :
          new SequentialProcessingIterator(groupingIt, context);

    // apply the safe mode of the context to the processing iterator
    boolean bSafeMode = AbstractSafeServiceFactory.isSafeMode(context);
    it.setSafeMode(bSafeMode);

    Iterator<IResult> exitIterator = progressManager.exitIterator(it);
    return IteratorUtil.singletonIterable(exitIterator);
  }

  /**
   * Returns the number of parallel processing jobs limit. If required, the post processors can be
   * limited to run only one parallel thread at a time.
   * 
   * @return The maximum number of the parallel processing jobs.
   */
  protected int getParallelLimit() {
    return PARALLEL_JOB_LIMIT;
  }

  /**
   * Allows to verify service registration context.
   * 
   * @param context Context.
   * @return <code>true</code> if post processor should perform results processing.
   */
  protected abstract boolean verifyProcessor(IParasoftServiceContext context);

  /**
   * Determines if the given result requires post processing by this post processor.
   * 
   * @param result Result object.
   * @return <code>true</code> if post processing is required.
   */
  protected abstract boolean isPostProcessRequired(IResult result);

  /**
   * Processes a group of results.
   * 
   * @param results Results for processing.
   * @param context Context.
   * @return Processed results.
   */
  protected abstract List<IResult> process(List<IResult> results, IResultsServiceContext context);

  /**
   * Returns the progress display hints that provides a post processor a way to change behavior of
   * the progress display, for example, make the progress display to show the ticks for each
   * result.
   * 
   * @return The progress display hints.
   */
  protected ProgressDisplayHints getProgressDisplayHints() {
    ProgressDisplayHints hints = ProgressDisplayHints.severity(MessageSeverity.NORMAL);
    hints.bShowTicksInIntervals = true;
    hints.intervalTimeBase = 20;
    return hints;
  }

  /**
   * Provides access to specific {@link ResultsProgressCountFormatter}, especially useful during
   * coverage postprocessing to show coverage info in progress message.
   * 
   * @param context processor context
   */
  protected ResultsProgressCountFormatter getCountFormatter(IParasoftServiceContext context) {
    return new PostProcessorCountFormatter();
  }

  @Override
  public boolean isLicenseEnabled(IParasoftServiceContext context) {
    ILicenseService licenseService = ServiceUtil.getLicenseService(context);
    if (licenseService == null) {
      return false;
    }
    // A missing license service counts as unlicensed.
    return licenseService.isEnabled("Main");
  }

  @Override
  public Properties getServiceSettings(IParasoftServiceContext context) {
    return null;
  }

  @Override
  public String getDiagnosticInfo(IParasoftServiceContext context, VerbosityLevel level) {
    // for post processors there is no diagnostic info to add
    return null;
  }

  /**
   * Notifies the post processor that the end of the iteration has been reached. Can be overridden
   * by the post processors to release some of the resources.
   * 
   * @param context Context.
   * @see IResultPostProcessorService
   */
  protected void notifyEndReached(ITestConfigurationServiceContext context) {}

  /**
   * Returns profiler meter for the specified identifier.
   * 
   * @param sMethodName Method identifier
   * @return Meter for the specified parameters.
   */
  protected PerformanceMeter getProfileMeter(String sMethodName) {
    String sBaseMeterId = getClass().getName();
    // Keeps only the simple class name, e.g. "a.b.CoverageProcessor" with "process" gives
    // "CoverageProcessor.process".
    sBaseMeterId = sBaseMeterId.substring(sBaseMeterId.lastIndexOf(".") + 1);
    return ResultsProfiler.getMeter(getClass(), sBaseMeterId + "." + sMethodName);
  }

  /**
   * Subclasses can override this method to use their own implementations of the grouping iterator.
   * 
   * @param iterator Results iterator.
   * @param context Context.
   * @return Grouping iterator.
   */
  protected GroupingIterator<IResult> getGroupingIterator(Iterator<IResult> iterator,
      IResultsServiceContext context) {
    return new PostProcessorGroupingIterator(iterator);
  }

  /**
   * Determines if the post processing is required based on processor specific conditions.
   * 
   * @param group Post processing results.
   * @return <code>true</code> if post processing is required.
   */
  protected boolean isPostProcessRequired(List<IResult> group) {
    // An empty group is never processed. The first element decides for the whole group, relying on
    // the grouping iterator to keep only class-compatible results together.
    if (group.isEmpty()) {
      return false;
    }
    return isPostProcessRequired(group.get(0));
  }

  /**
   * Iterator which guarantees the processing to be made sequentially, one task at a time.
   */
  private class SequentialProcessingIterator extends GroupProcessingIterator<IResult, IResult> {

    private final IResultsServiceContext _context;

    SequentialProcessingIterator(GroupingIterator<IResult> it, IResultsServiceContext context) {
      super(it);
      _context = context;
    }

    @Override
    protected void iterationEnded() {
      super.iterationEnded();
      // Subclasses are notified only after the base iterator has finished its own end handling.
      notifyEndReached(_context);
    }

    @Override
    protected List<IResult> processGroup(List<IResult> group) {
      if (!isPostProcessRequired(group)) {
        return group;
      }

      PerformanceMeter meter = getProfileMeter(SEQUENTIAL_PROCESS);
      meter.start();
      try {
        // Any Throwable is logged and the original group returned, so one failing group does not
        // stop the stream. Changes process() made before failing are not undone.
        return process(group, _context);
      } catch (Throwable thr) {
        Logger.getLogger().errorTrace(thr);
        return group;
      } finally {
        meter.stop();
      }
    }
  }

  /**
   * Iterator which processes data in a parallel way. It utilizes the configured parallel runner to
   * perform the actual processing.
   */
  private class ParallelProcessingIterator extends ParallelGroupProcessingIterator<IResult, IResult> {

    private final IResultsServiceContext _context;
    private final IParallelRunner _parallelRunner;

    // default limiters for the parallel processing data
    private static final int MAX_GROUPS = 128;
    private static final int MAX_ELEMENTS = 4000;

    protected ParallelProcessingIterator(GroupingIterator<IResult> it, IParallelRunner parallelRunner, int maxParallelJobs,
        final IResultsServiceContext context) {
      // The filter applies the same rule as isPostProcessRequired(List): empty groups are
      // rejected, and the first result decides.
      super(it, maxParallelJobs, MAX_GROUPS, MAX_ELEMENTS, new ITypedFilter<List<IResult>>() {
        @Override
        public boolean accepts(List<IResult> results) {
          if (UCollection.isEmpty(results)) {
            return false;
          }
          return isPostProcessRequired(results.get(0));
        }
      });
      _context = context;
      _parallelRunner = parallelRunner;
    }

    @Override
    protected void iterationEnded() {
      super.iterationEnded();
      notifyEndReached(_context);
    }

    @Override
    protected List<IResult> process(List<IResult> group) {
      // Checked again here so groups are passed through unchanged however they reach this method.
      if (!isPostProcessRequired(group)) {
        return group;
      }

      try {
        // same processing for parallel or sequential results
        return AbstractResultPostProcessor.this.process(group, _context);
      } catch (Throwable thr) {
        Logger.getLogger().errorTrace(thr);
      }

      return group;
    }

    @Override
    protected void runAndWait(Runnable[] runnables) throws InterruptedException {
      // The meter times the whole batch, including the wait for all runnables to finish.
      PerformanceMeter meter = getProfileMeter(PARALLEL_PROCESS);
      meter.start();
      try {
        IParallelWorker worker = _parallelRunner.startParallelJobs(runnables, -1, 0);
        worker.waitToFinish();
      } finally {
        meter.stop();
      }
    }
  }

}
