package com.ellelia.xtest.common.controller;

import com.ellelia.xtest.analyzers.api.IAnalyzerService;
import com.ellelia.xtest.common.ParasoftRuntimeExitException;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.parallel.IParallelRunner;
import com.ellelia.xtest.common.api.parallel.IParallelWorker;
import com.ellelia.xtest.common.api.progress.IModifiableProgressMonitor;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressMonitorUtil;
import com.ellelia.xtest.common.controller.progress.IteratorsProgressManager;
import com.ellelia.xtest.common.iterators.AbstractIterator;
import com.ellelia.xtest.common.iterators.FilesGroupingIterator;
import com.ellelia.xtest.common.iterators.GroupProcessingIterator;
import com.ellelia.xtest.common.iterators.ICountable;
import com.ellelia.xtest.common.iterators.IteratorUtil;
import com.ellelia.xtest.common.iterators.MultipleIterator;
import com.ellelia.xtest.common.iterators.ParallelGroupProcessingIterator;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.progress.AbstractProgressStats;
import com.ellelia.xtest.common.progress.PerformanceMeterProgressStats;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.scope.api.ScopeAttributes;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Common class for implementing batch analysis using specific analyzers.
 * Processes objects of ITestableInput class.
 *
 * 
 * 
 * @see ITestableInput
 */
public abstract class AbstractAnalyzer implements IAnalyzerService {

  /**
   * -1 means the count is unknown because the input is not ICountable. It is reset on every
   * attach, so an analyzer instance should not run two analyses at once.
   */
  private long _originalInputsCount = -1L;
  @Override
  public final Iterable<IResult> attachAnalyzer(Iterable<ITestableInput> itTestables,
      final IResultsServiceContext context, IProgressMonitor monitor) {
    _originalInputsCount = -1;
    if (itTestables instanceof ICountable) {
      _originalInputsCount = ((ICountable) itTestables).getCount();
    }
    // Initialization and the enabled check both come before any progress or iterator setup. Either
    // one failing returns no results at all, not even analyzer info.
    if (!initializeAnalyzer(context, monitor)) {
      return Collections.emptyList();
    }

    if (!isEnabled(context, ConsoleServiceUtil.getConsoleSafe(context))) {
      return Collections.emptyList();
    }

    final IConsole console = ConsoleServiceUtil.getConsoleSafe(context);
    // From here on the monitor is never null, so code further down and subclasses can skip null
    // checks.
    monitor = ProgressMonitorUtil.nonNull(monitor);
    IParallelRunner parallelRunner = ServiceUtil.getService(IParallelRunner.class, context);
    // Parallel mode is used only when the subclass allows it, a runner service exists and that
    // runner allows more than one job.
    boolean parallelProcessing = allowParallelProcessing() && parallelRunner != null
        && parallelRunner.getMaxParallelJobs() > 1;
    // Parallel and sequential runs record under different meter ids.
    String meterId = parallelProcessing ? getParallelMeterId() : getSequentialMeterId();
    AbstractProgressStats stats = new PerformanceMeterProgressStats(getProfileMeter(meterId));
    IteratorsProgressManager<IResult> progressManager = getProgressManager(stats, monitor, _originalInputsCount);

    // Nothing runs here. The work happens lazily as the returned iterable is consumed.
    Iterator<List<ITestableInput>> groupedInputs = getGroupingIterator(itTestables.iterator(), context);

    AbstractIterator<IResult> it = parallelProcessing
        ? new ParallelProcessingIterator(groupedInputs, parallelRunner, context, console, monitor)
        : new SequentialProcessingIterator(groupedInputs, context, console, monitor);
    // Safe mode is set on the processing iterator.
    it.setSafeMode(true);

    PostProcessIterator postIt = new PostProcessIterator(context, console, monitor);

    // Post-processing results come only after every group has been processed, and postAnalyze runs
    // when that second iterator ends.
    Iterator<IResult> multiIt = new MultipleIterator<IResult>(Arrays.asList(new Iterator[] { it, postIt }));
    Iterator<IResult> exitIterator = progressManager.exitIterator(multiIt);

    // The iterable wraps one iterator, so it can only be iterated once.
    return IteratorUtil.singletonIterable(exitIterator);
  }

  /**
   * Initialize this analyzer within passed context.
   *
   * @param context
   *          context to initialize to.
   */
  protected boolean initializeAnalyzer(IResultsServiceContext context, IProgressMonitor monitor) {
    // Returning false makes attachAnalyzer return an empty result. The default always continues.
    return true;
  }

  /**
   * Verifies if testable was accepted <br/>
   * Default implementation of this method checks for static scope
   *
   * @param testable
   *          the one that will be checked for acceptence
   * @return true if testable was accepted
   */
  protected boolean isTestableAccepted(ITestableInput testable) {
    // Rejected inputs are not passed to process, but they still get a result entry from
    // processAll.
    return ScopeAttributes.isAccepted(testable);
  }

  /**
   * Method invoked after batch analysis. Default implementation is empty.
   */
  protected void postAnalyze() {
  }

  /**
   * @return grouping iterator
   */
  protected Iterator<List<ITestableInput>> getGroupingIterator(Iterator<ITestableInput> it,
      IResultsServiceContext context) {
    // The default puts inputs into groups of 8. Each group is one process call and, in parallel
    // mode, one job.
    return new FileGroupingIterator(it, 8);
  }

  /**
   * Returns node responsible for collecting profile statistics.
   *
   * @return node to set profile data on
   */
  protected abstract PerformanceMeter getProfileMeter(String meterId);

  /**
   * Creates progress manager using constructor
   * {@link AnalyzerProgressManager#AnalyzerProgressManager(String, long, AbstractProgressStats, IProgressMonitor)}
   * enabling count formatter. If one need to customize its creation or use custom implementation of this progress
   * manager he/she should override this method
   *
   * @param stats
   *          stats used by progress manager
   * @param monitor
   *          progress monitor calling progress manager
   * @return new instance of AnalyzerProgressManager with results out implementation
   */
  protected IteratorsProgressManager<IResult> getProgressManager(AbstractProgressStats stats, IProgressMonitor monitor,
      long totalTestablesCount) {
    // Count -1 means the total number of testables is unknown.
    return new AnalyzerProgressManager(getAnalyzerInfo().getShortName(), totalTestablesCount, stats, monitor);
  }

  /**
   * Carries out the differences between different analyzers for processing given inputs.
   *
   * @param inputs
   *          input objects to be processed.
   * @param context
   *          context within which the computations take place.
   * @param console
   *          console for informing on progress.
   * @param monitor
   *          monitors for breaking computations.
   * @return STC results for given inputs.
   */
  protected abstract List<IResult> process(List<ITestableInput> inputs, IResultsServiceContext context,
      IConsole console, IProgressMonitor monitor);

  /**
   * Returns iterator that make a post processing. This method is called on end of processing all testables
   *
   * @return empty iterator by default
   */
  protected Iterator<IResult> postProcess(IResultsServiceContext context, IConsole console, IProgressMonitor monitor) {
    return Collections.emptyIterator();
  }

  /**
   * Method invoked before processing each group.
   */
  protected void preGroup() {
  }

  /**
   * Method invoked after processing each group.
   */
  protected void postGroup() {
  }

  /**
   * -1 when the input count was unknown.
   */
  protected final long getInputsCount() {
    return _originalInputsCount;
  }
  // <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< End of methods for overriding.

  /**
   * Processes given tests.
   *
   * @param inputs
   *          inputs to be processed.
   * @param context
   *          context within which processing is issued
   * @param console
   *          console to send messages to.
   * @param monitor
   *          monitor periodically checking if process should be broken.
   * @return results of processing.
   */
  private List<IResult> processAll(List<ITestableInput> inputs, IResultsServiceContext context, IConsole console,
      IProgressMonitor monitor) {
    // Every input is either passed on or counted as rejected, so the monitor can drop the ticks it
    // had reserved for the rejected ones.
    int rejectedCount = 0;
    List<IResult> results = new ArrayList<IResult>();
    List<ITestableInput> filteredInputs = new ArrayList<ITestableInput>();
    for (ITestableInput testableInput : inputs) {
      if (isTestableAccepted(testableInput)) {
        filteredInputs.add(testableInput);
      } else {
        rejectedCount++;
      }
    }
    // Removed unused inputs progress ticks if we not process single one.
    if (monitor instanceof IModifiableProgressMonitor) {
      ((IModifiableProgressMonitor) monitor)
          .setRemainingTicks(((IModifiableProgressMonitor) monitor).getRemainingTicks() - rejectedCount);
    }

    if (!filteredInputs.isEmpty()) {
      List<IResult> analyserResults = null;
      try {
        analyserResults = process(filteredInputs, context, console, monitor);
      } catch (ParasoftRuntimeExitException pree) {
        // The exit exception is rethrown so that a requested shutdown still stops the run. Any
        // other failure is logged, and the group goes on with no analyzer results.
        throw pree;
      } catch (Throwable thr) {
        Logger.getLogger().error(thr);
        analyserResults = Collections.emptyList();
      }
      results.addAll(analyserResults);
    }
    // Now adding all results, including error ones and all accepted (processed and not processed).
    List<IResult> finalResults = AnalyzersUtil.createAnalyzerResults(inputs, results, this);
    // Analyzer info is added at the end of each group's results.
    finalResults.add(getAnalyzerInfo());
    return finalResults;
  }

  private String getParallelMeterId() {
    return MessageFormat.format("{0}.parallelProcess", getAnalyzerInfo().getName());
  }

  private String getSequentialMeterId() {
    return MessageFormat.format("{0}.process", getAnalyzerInfo().getName());
  }

  private class ParallelProcessingIterator extends ParallelGroupProcessingIterator<ITestableInput, IResult> {
    private final IProgressMonitor _monitor;
    private final IResultsServiceContext _context;
    private final IParallelRunner _parallelRunner;
    private final IConsole _console;

    protected ParallelProcessingIterator(Iterator<List<ITestableInput>> iterator, IParallelRunner parallelRunner,
        IResultsServiceContext context, IConsole console, IProgressMonitor monitor) {
      // Groups are processed with at most as many concurrent jobs as the runner allows.
      super(iterator, parallelRunner.getMaxParallelJobs());
      _context = context;
      _console = console;
      _parallelRunner = parallelRunner;
      _monitor = monitor;
    }

    @Override
    protected List<IResult> process(List<ITestableInput> group) {
      return processAll(group, _context, _console, _monitor);
    }

    @Override
    protected void runAndWait(Runnable[] runnables) throws InterruptedException {
      // preGroup and postGroup run once for each batch of parallel jobs, not once per group, and
      // postGroup is skipped if waiting throws.
      PerformanceMeter meter = getProfileMeter(getParallelMeterId());
      meter.start();
      try {
        preGroup();
        IParallelWorker worker = _parallelRunner.startParallelJobs(runnables);
        worker.waitToFinish();
        postGroup();
      } finally {
        // The meter is always stopped, even when the batch fails.
        meter.stop();
      }
    }

  }

  private class SequentialProcessingIterator extends GroupProcessingIterator<ITestableInput, IResult> {
    private final IResultsServiceContext _context;
    private final IProgressMonitor _monitor;
    private final IConsole _console;

    SequentialProcessingIterator(Iterator<List<ITestableInput>> it, IResultsServiceContext context, IConsole console,
        IProgressMonitor monitor) {
      super(it);
      _context = context;
      _console = console;
      _monitor = monitor;
    }

    @Override
    protected List<IResult> processGroup(List<ITestableInput> group) {
      // The meter is always stopped, but postGroup is skipped if processAll throws.
      PerformanceMeter meter = getProfileMeter(getSequentialMeterId());
      meter.start();
      try {
        preGroup();
        List<IResult> results = processAll(group, _context, _console, _monitor);
        postGroup();
        return results;
      } finally {
        meter.stop();
      }
    }
  }

  private class PostProcessIterator extends AbstractIterator<IResult> {

    private final IResultsServiceContext _context;
    private final IProgressMonitor _monitor;
    private final IConsole _console;
    Iterator<IResult> _it = null;

    PostProcessIterator(IResultsServiceContext context, IConsole console, IProgressMonitor monitor) {
      _context = context;
      _console = console;
      _monitor = monitor;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ellelia.xtest.common.iterators.AbstractIterator#fetchNext()
     */
    @Override
    protected IResult fetchNext() {
      // postProcess is called lazily, only once all groups are consumed, because this iterator
      // follows the processing iterator.
      if (_it == null) {
        _it = postProcess(_context, _console, _monitor);
      }
      if (_it.hasNext()) {
        return _it.next();
      }
      // Null marks the end of iteration.
      return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ellelia.xtest.common.iterators.AbstractIterator#iterationEnded()
     */
    @Override
    protected void iterationEnded() {
      super.iterationEnded();
      postAnalyze();
    }

  }

  /**
   * Overriding this to return false forces sequential processing.
   */
  protected boolean allowParallelProcessing() {
    return true;
  }

  /**
   * Groups files defined by X scope
   */
  protected static class FileGroupingIterator extends FilesGroupingIterator {

    public FileGroupingIterator(Iterator<ITestableInput> iterator, int groupSize) {
      super(iterator, groupSize);
    }
  }
}
