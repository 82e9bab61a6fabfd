package com.ellelia.xtest.scope;

import com.ellelia.xtest.common.api.IAttributedTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.parallel.IParallelRunner;
import com.ellelia.xtest.common.api.parallel.IParallelWorker;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressMonitorUtil;
import com.ellelia.xtest.common.controller.progress.ScopeFilterProgressManager;
import com.ellelia.xtest.common.iterators.AbstractConvertingIterator;
import com.ellelia.xtest.common.iterators.IteratorUtil;
import com.ellelia.xtest.common.iterators.ParallelProcessingIterator;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.progress.AbstractProgressStats;
import com.ellelia.xtest.common.progress.PerformanceMeterProgressStats;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.scope.internal.ScopeFilterBase;
import com.ellelia.xtest.scope.internal.ScopeProfiler;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.text.MessageFormat;
import java.util.Iterator;

/**
 * Scope filter processing inputs one by one.
 * 
 * <p> In filters, use {@link #process(IAttributedTestableInput, IResultsServiceContext, IProgressMonitor)} method to process.
 * To report results, use {@link IAttributedTestableInput#attributes()} method, e.g.
 * <code>setValue(LINES_TO_CHECK, linesToCheck)</code>.
 * 
 */
@SuppressWarnings("nls")
public abstract class AbstractScopeFilter extends ScopeFilterBase {

  /**
   * Performs the actual scope filtering on the given input.  This method will be called for
   * all {@link IAttributedTestableInput} instances that are still accepted when they reach
   * this filter.
   *   
   * @param input The input to be processed
   * @param context The context in which the filter is being applied
   * @param monitor The progress monitor used to display processing information to the 
   *    appropriate output location and to abort the work when requested.
   */
  abstract protected void process( 
    IAttributedTestableInput input, 
    IResultsServiceContext context,
    IProgressMonitor monitor );

  /**
   * Attaches the Scope filter to the given iterator of inputs.
   * <p>
   * <b>Implementation note:</b> This method returns a lazy iterator so it's possible 
   * to reject input before it will be processed. Place this filter before other filters
   * that compute some metrics so they will not perform any actions on an input
   * that is supposed to be rejected.
   * <p>
   * If the filter is configured as enabled, but the license state does not enable the
   * filter, no processing will be executed and the original input iterator will be returned.
   */
  final public Iterable<ITestableInput> attachFilter( 
    Iterable<ITestableInput> inputs, 
    IResultsServiceContext context, 
    IProgressMonitor monitor )
  {
    // A disabled or unlicensed filter hands back the caller's own iterable, so inputs pass through
    // with no metering and no progress reporting.
    if( !isEnabled( context ) || !isLicenseEnabled( context ) ) {
      // skip processing if filter is disabled
      return inputs;
    }

    // Null is replaced here so the monitor.subTask() calls below and in the iterators never need a
    // null check.
    monitor = ProgressMonitorUtil.nonNull( monitor );
    IParallelRunner parallelRunner = 
      ServiceUtil.getService( IParallelRunner.class, context );
    // A runner that allows only one job gives no concurrency, so such runs take the sequential
    // path and its meter id.
    boolean processInParallel = parallelRunner != null && parallelRunner.getMaxParallelJobs() > 1;
    String meterId = processInParallel? getParallelMeterId(): getSequentialMeterId();
    
    // The stats read the same meter id that the iterators start and stop, so progress reflects
    // time spent in process() under the chosen mode.
    AbstractProgressStats stats = new PerformanceMeterProgressStats( getMeter( meterId ) );
    ScopeFilterProgressManager progressManager = 
      new ScopeFilterProgressManager( getId(), stats, monitor );
    
    Iterator<ITestableInput> exitIterator;
    if( processInParallel ) {
      exitIterator = progressManager
          .exitIterator(
            new ParallelFilterIterator( 
              inputs.iterator(), parallelRunner, context, monitor.subTask() ) );
    } else {
      exitIterator = progressManager
          .exitIterator( 
            new SequentialFilterIterator( inputs.iterator(), context, monitor.subTask() ) );
    }
    
    // Nothing is filtered here; work happens only as the returned iterable is iterated, so a
    // filter placed earlier can reject an input before this one processes it.
    return IteratorUtil.singletonIterable( exitIterator );
  }

  private String getParallelMeterId()
  {
    return MessageFormat.format( "[{0}].parallelProcess", getId() ); //$NON-NLS-1$
  }
  
  private String getSequentialMeterId()
  {
    return MessageFormat.format( "[{0}].process", getId() ); //$NON-NLS-1$
  }
  
  private static PerformanceMeter getMeter(String meterId)
  {
    return ScopeProfiler.getMeter( AbstractScopeFilter.class, meterId );
  }
  
  /**
   * Runs process() on the consuming thread, one input at a time, as the downstream iterator pulls
   * each element.
   */
  private class SequentialFilterIterator extends AbstractConvertingIterator<ITestableInput, ITestableInput 
    >{
    
    private final IResultsServiceContext _context;
    private final IProgressMonitor _monitor;
  
    protected SequentialFilterIterator( 
      Iterator<ITestableInput> source, 
      IResultsServiceContext context,
      IProgressMonitor monitor )
    {
      super( source );
      _context = context;
      _monitor = monitor;
    }

    @Override
    final protected ITestableInput convert( ITestableInput next )
    {
      // The meter starts before the acceptance check and stops in finally, so an exception from
      // process() still closes the measurement.
      PerformanceMeter meter = getMeter( getSequentialMeterId() );
      meter.start();
      
      boolean bAccepted = isAccepted( next );
      try {
        // Inputs already rejected, or not attributed, are not processed but are still returned, so
        // later filters and the consumer see every input.
        if( bAccepted && (next instanceof IAttributedTestableInput) ) {
          process( (IAttributedTestableInput)next, _context, _monitor.subTask() );
          bAccepted = isAccepted( next );
        }
        return next;
      } finally {
        meter.stop();
      }
    }
  }
  
  /**
   * Batches inputs and runs process() for each batch on the parallel runner; process() may
   * therefore run on several threads at once.
   */
  private class ParallelFilterIterator extends ParallelProcessingIterator<ITestableInput, ITestableInput>
  {
    private final IResultsServiceContext _context;
    private final IParallelRunner _parallelRunner;
    private final IProgressMonitor _monitor;
    
    /**
     * Number of inputs collected from the source before a batch is handed to the runner.
     */
    private static final int CHUNK_SIZE = 32;
    
    protected ParallelFilterIterator( 
      Iterator<ITestableInput> input, 
      IParallelRunner parallelRunner,
      IResultsServiceContext context,
      IProgressMonitor monitor )
    {
      super( input, CHUNK_SIZE );
      _context = context;
      _parallelRunner = parallelRunner;
      _monitor = monitor;
    }

    @Override
    protected ITestableInput process( ITestableInput source )
    {
      boolean bAccepted = isAccepted( source );
      // Same rule as the sequential path: only accepted attributed inputs are processed, and every
      // input is returned.
      if( bAccepted && (source instanceof IAttributedTestableInput) ) {
        AbstractScopeFilter.this.process( 
          (IAttributedTestableInput)source, _context, _monitor.subTask() );
        bAccepted = isAccepted( source );
      }
      return source;
    }

    @Override
    protected void runAndWait( Runnable[] runnables ) throws InterruptedException
    {
      PerformanceMeter meter = getMeter( getParallelMeterId() );
      meter.start();
      
      try {
        // Blocks until all jobs of the batch finish, so the meter spans the whole batch rather
        // than a single input.
        IParallelWorker worker = _parallelRunner.startParallelJobs( runnables );
        worker.waitToFinish();
      } finally {
        meter.stop();
      }
    }
  }
}
