package com.ellelia.xtest.common.controller;

import com.ellelia.xtest.analyzers.api.IAnalyzerService;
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
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Generic base class for code analyzers like Static, Coverage and Jtest. 
 * It defines invocation conventions.
 */
public abstract class AbstractAnalyzer implements IAnalyzerService
{
  
  /**
   * The number of Testables that the original Iterable contained. If negative it represents the absence of a 
   * count and thus this it is unknown how many inputs we have to analyze.
   */
  private long _originalInputsCount = -1;
  
  //===========================================================================
  // IAnalyzerService implementation
  //===========================================================================
  
  @SuppressWarnings("unchecked")
  public final Iterable<IResult> attachAnalyzer(Iterable<ITestableInput> originalInputs, IResultsServiceContext context, IProgressMonitor monitor) 
  {
    // Set the number of original inputs (if some.)
    _originalInputsCount = -1;
    // Only countable inputs give a total; otherwise progress stays at -1, meaning unknown.
    if (originalInputs instanceof ICountable) {
      _originalInputsCount = ((ICountable)originalInputs).getCount();
    }

    // Initialization happens before the enabled check, so a subclass may rely on it there.
    if(!initializeAnalyzer(context, monitor)){
      return Collections.emptyList();
    }
    if(!isEnabled(context, ConsoleServiceUtil.getConsoleSafe(context))){
      return Collections.emptyList(); // if analyzer not enabled return without any work
    }

    IConsole console = ConsoleServiceUtil.getConsoleSafe(context);
    // Monitor is replaced with a non-null one before it is handed to iterators and the progress
    // manager.
    monitor = ProgressMonitorUtil.nonNull(monitor);

    IParallelRunner parallelRunner = ServiceUtil.getService(IParallelRunner.class, context);
    // Parallel mode needs subclass permission, a runner service, and more than one job; with
    // exactly one job the sequential path is used.
    boolean parallelProcessing = allowParallelProcessing() && parallelRunner != null && parallelRunner.getMaxParallelJobs() > 1;
    String meterId = parallelProcessing ? getParallelMeterId() : getSequentialMeterId();

    // Stats will be used to update the UI with status information.
    AbstractProgressStats stats = new PerformanceMeterProgressStats(getProfileMeter(meterId));
    
    // The progress manager will take our "inner" iterator (for the inner-iteration's status), along with 
    // our stats object (to give status info to the user,) and put them together so the user can see what's
    // going on.
    IteratorsProgressManager<IResult> progressManager = getProgressManager(stats, monitor, _originalInputsCount);
    
    Iterator<List<ITestableInput>> groupedInputs = getGroupingIterator(originalInputs.iterator(), context);
    AbstractIterator<IResult> it = parallelProcessing ?
        new ParallelProcessingIterator(groupedInputs, parallelRunner, context, console, monitor) :
        new SequentialProcessingIterator(groupedInputs, context, console, monitor);
    // Safe mode is set before the iterator is wrapped and returned.
    it.setSafeMode(true);

    Iterator<IResult> exitIterator = progressManager.exitIterator(it);
    // The returned iterable wraps a single iterator, so it can be iterated only once.
    return IteratorUtil.singletonIterable(exitIterator);
  }
  
  protected boolean initializeAnalyzer(IResultsServiceContext context, IProgressMonitor monitor){
    return true;
  }
  
  /** Allows further customization of the accepted/rejected logic for the given ITestableInput. */
  protected boolean isTestableAccepted(ITestableInput testable){
    return ScopeAttributes.isAccepted(testable);
  }
  
  protected void postAnalyze(){
  }
  
  /** Returns the Iterator used to group the foundTestableInputs into groups. */
  protected Iterator<List<ITestableInput>> getGroupingIterator(Iterator<ITestableInput> it, IResultsServiceContext context){
    // Groups inputs by file in groups of 8.
    return new FileGroupingIterator(it, 8);
  }
  
  protected abstract PerformanceMeter getProfileMeter(String meterId);
  
  /** Returns a "proxy" progress iterator, which will take the inner iterator's progress into account. */
  protected IteratorsProgressManager<IResult> getProgressManager(AbstractProgressStats stats, IProgressMonitor monitor, long totalTestablesCount){
    // totalTestablesCount may be -1 when the input count is unknown.
    return new AnalyzerProgressManager(getAnalyzerInfo().getShortName(), totalTestablesCount, stats, monitor);
  }

  /**
   * Processes list of <code>ITestableInput</code> objects and returns result objects for them.
   * @param analyzerInput list of <code>ITestableInput</code> objects
   * @param context services context
   * @param console local console to log output
   * @param monitor progress monitor
   * @return list of analysis results 
   */
  protected abstract List<IResult> process(
    List<ITestableInput>    analyzerInput, 
    IResultsServiceContext  context, 
    IConsole                console,
    IProgressMonitor        monitor);
  
  /** Invoked before the iterator starts processing a group. */
  protected void preGroup(){
  }
  
  /** Invoked after the iterator processed a group. */
  protected void postGroup(){
  }
  
  /** Returns the number of inputs that the original iterator contained, if this information is not available 
   * it returns -1 (which indicates that we can not use the progress monitor progress bars to track how 
   * many inputs we have analyzed.*/
  protected final long getInputsCount() {
    return this._originalInputsCount;
  }
  
  /** Analyzes the accepted inputs of a single group and adds the analyzer results for all of its inputs. */
  private List<IResult> processAll(List<ITestableInput> inputs, IResultsServiceContext context, IConsole console, IProgressMonitor monitor){
    
    int rejectedCount = 0;
    
    List<IResult> results = new ArrayList<IResult>();
    List<ITestableInput> filteredInputs = new ArrayList<ITestableInput>();
    
    for (ITestableInput testableInput : inputs){
      if (isTestableAccepted(testableInput)){
        filteredInputs.add(testableInput);
      } else {
        rejectedCount++;
      }
    }
    
    // Rejected inputs are subtracted from the remaining ticks so the estimate is not stretched by
    // work that will never happen.
    if (monitor instanceof IModifiableProgressMonitor){
      // Denote the progress bar to not analyze rejected inputs (since they were rejected beforehand,) 
      // this way our progress bar will properly reflect the time left etc in case we don't process all 
      // of the original inputs.
      ((IModifiableProgressMonitor)monitor).setRemainingTicks(((IModifiableProgressMonitor)monitor).getRemainingTicks() - rejectedCount);
    }

    // process is never called with an empty list; a group of only rejected inputs still yields
    // results below.
    if (!filteredInputs.isEmpty()){
      List<IResult> analyserResults = null;
      try {
        analyserResults = process(filteredInputs, context, console, monitor);
      } catch (Throwable t){
        Logger.getLogger().error(t);
        analyserResults = Collections.emptyList();
      }
      
      results.addAll(analyserResults);
    }

    // Results are built from all inputs, rejected ones too, and the analyzer info is always
    // appended last.
    List<IResult> finalResults = AnalyzersUtil.createAnalyzerResults(inputs, results, this);
    finalResults.add(getAnalyzerInfo());

    return finalResults;
  }
  
  private String getParallelMeterId() {
    return MessageFormat.format("{0}.parallelProcess", getAnalyzerInfo().getName());
  }
  
  private String getSequentialMeterId() {
    return MessageFormat.format("{0}.process", getAnalyzerInfo().getName());
  }
  
  //===========================================================================
  // Processing iterators
  //===========================================================================
  
  /** Parallel group processing which delegates processing back to the enclosing class. */
  private class ParallelProcessingIterator extends ParallelGroupProcessingIterator<ITestableInput, IResult> {
    
    private final IProgressMonitor _monitor;
    private final IResultsServiceContext _context;
    private final IParallelRunner _parallelRunner;
    private final IConsole _console;
    
    protected ParallelProcessingIterator(Iterator<List<ITestableInput>> iterator, IParallelRunner parallelRunner, IResultsServiceContext context, IConsole console, IProgressMonitor monitor){
      // Parallelism equals the runner's maximum job count read at construction.
      super(iterator, parallelRunner.getMaxParallelJobs());
      _context = context;
      _console = console;
      _parallelRunner = parallelRunner;
      _monitor = monitor;
    }
    
    @Override
    protected void iterationEnded() {
      super.iterationEnded();
      // postAnalyze runs once, after the whole iteration ends, not per group.
      postAnalyze();
    }

    protected List<IResult> process(List<ITestableInput> group) {
      return processAll(group, _context, _console, _monitor);
    }
    
    protected void runAndWait(Runnable[] runnables) throws InterruptedException {
      PerformanceMeter meter = getProfileMeter(getParallelMeterId());
      meter.start();
      try {
        // preGroup and postGroup bracket the entire parallel batch; if waiting throws, postGroup
        // is skipped but the meter is still stopped.
        preGroup();
        IParallelWorker worker = _parallelRunner.startParallelJobs(runnables);
        worker.waitToFinish();
        postGroup();
      } finally {
        meter.stop();
      }
    }
    
  }

  /** Sequential group processing which delegates processing back to the enclosing class. */
  private class SequentialProcessingIterator extends GroupProcessingIterator<ITestableInput, IResult> {
    
    private final IResultsServiceContext _context;
    private final IProgressMonitor       _monitor;
    private final IConsole               _console;

    SequentialProcessingIterator(Iterator<List<ITestableInput>> it, IResultsServiceContext context, IConsole console, IProgressMonitor monitor){
      super(it);
      _context = context;
      _console = console;
      _monitor = monitor;
    }

    @Override
    protected void iterationEnded() {
      super.iterationEnded();
      postAnalyze();
    }

    protected List<IResult> processGroup(List<ITestableInput> group) {
      PerformanceMeter meter = getProfileMeter(getSequentialMeterId());
      meter.start();
      try {
        // If processing throws, postGroup is skipped while the meter is still stopped.
        preGroup();
        List<IResult> results = processAll(group, _context, _console, _monitor);
        postGroup();
        return results;
      } finally {
        meter.stop();
      }
    }
  }
  
  /**
   * Allows specifying whether parallel processing is supported or not. By default parallel processing is supported, 
   * if that is not supported by the given Analyzer then override this method and return <code>false</code> instead. 
   */
  protected boolean allowParallelProcessing(){
    return true;
  }

  protected static class FileGroupingIterator extends FilesGroupingIterator {
    public FileGroupingIterator(Iterator<ITestableInput> iterator, int groupSize) {
      super(iterator, groupSize);
    }
  }
  
}
