package com.ellelia.xtest.scope;

import com.ellelia.xtest.common.api.IAttributedTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.parallel.IParallelRunner;
import com.ellelia.xtest.common.api.parallel.IParallelWorker;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressMonitorUtil;
import com.ellelia.xtest.common.controller.progress.ScopeFilterProgressManager;
import com.ellelia.xtest.common.iterators.GroupProcessingIterator;
import com.ellelia.xtest.common.iterators.GroupingIterator;
import com.ellelia.xtest.common.iterators.IteratorUtil;
import com.ellelia.xtest.common.iterators.ParallelGroupProcessingIterator;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.progress.AbstractProgressStats;
import com.ellelia.xtest.common.progress.PerformanceMeterProgressStats;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.scope.internal.ScopeFilterBase;
import com.ellelia.xtest.scope.internal.ScopeProfiler;
import com.ellelia.xtest.scope.internal.iterators.ProjectGroupingIterator;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Scope filter processing groups of elements.
 * 
 * <p> In filters, use {@link #process(List, IResultsServiceContext, IProgressMonitor)} method to process.
 * To report results, use {@link IAttributedTestableInput#attributes()} methods, e.g.
 * <code>setValue(LINES_TO_CHECK, linesToCheck)</code>.
 * 
 */
@SuppressWarnings("nls")
public abstract class AbstractScopeGroupFilter extends ScopeFilterBase
{
  /**
   * Performs the actual scope filtering on the given group of inputs.
   * This method will be called with the attributed inputs of a group that are still accepted;
   * it is not called when there are none.
   *   
   * @param inputs The inputs to be processed
   * @param context The context in which the filter is being applied
   * @param monitor The progress monitor used to display processing information to the 
   *    appropriate output location and to abort the work when requested.
   */
  abstract protected void process( 
    List<IAttributedTestableInput> inputs,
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
  @Override
  public Iterable<ITestableInput> attachFilter( 
    Iterable<ITestableInput> inputs, 
    IResultsServiceContext context,
    IProgressMonitor monitor )
  {
    // A disabled or unlicensed filter returns the original iterable untouched, with no grouping,
    // metering or progress reporting.
    if( !isEnabled( context ) || !isLicenseEnabled( context ) ) {
      // skip processing if filter is disabled
      return inputs;
    }

    monitor = ProgressMonitorUtil.nonNull( monitor );
    IParallelRunner parallelRunner = ServiceUtil.getService( IParallelRunner.class, context );
    // Only a runner that allows more than one job selects the parallel path; otherwise groups are
    // processed on the consuming thread.
    boolean processInParallel = parallelRunner != null && parallelRunner.getMaxParallelJobs() > 1;
    
    Iterator<ITestableInput> exitIterator;
    String meterId = processInParallel? getParallelMeterId(): getSequentialMeterId();
    AbstractProgressStats 
      stats = new PerformanceMeterProgressStats( getMeter( meterId ) );
    ScopeFilterProgressManager progressManager = 
      new ScopeFilterProgressManager( getId(), stats, monitor );
    
    // Grouping is applied before either processing iterator, so subclasses that override
    // getGroupingIterator change the unit passed to process() in both modes.
    GroupingIterator<ITestableInput> git = getGroupingIterator( inputs.iterator() );
    if( processInParallel ) {
      exitIterator = progressManager
        .exitIterator( 
          new ParallelProcessingIterator( git, parallelRunner, context, monitor ) );
    } else {
      exitIterator = progressManager
        .exitIterator( 
          new SequentialProcessingIterator( git, context, monitor ) );
    }
    
    return IteratorUtil.singletonIterable( exitIterator );
  }
  
  /**
   * Create iterator for grouping elements. By default group by project. 
   * Can be overridden to modify elements grouping (!) e.g. by directory structure. For that purpose
   * create new GroupingIterator subclass.
   */
  protected GroupingIterator<ITestableInput> getGroupingIterator( 
    Iterator<ITestableInput> iterator )
  {
    // Default groups inputs by project; each resulting group becomes one process() call.
    return new ProjectGroupingIterator( iterator );
  }
  
  /**
   * Keeps only inputs that are attributed and still accepted, in source order; the result may be
   * empty.
   */
  private List<IAttributedTestableInput> getAcceptedAttributedInputs( List<ITestableInput> inputs )
  {
    List<IAttributedTestableInput> result = new ArrayList<>( inputs.size() );

    for( ITestableInput input: inputs ) {
      // The instanceof test comes first, so the cast below cannot fail.
      if( (input instanceof IAttributedTestableInput) && isAccepted( input ) ) {
        result.add( (IAttributedTestableInput)input );
      }
    }
    
    return result;
  }

  private class SequentialProcessingIterator extends GroupProcessingIterator<ITestableInput, ITestableInput>
  {

    private final IResultsServiceContext _context;
    private final IProgressMonitor _monitor;

    SequentialProcessingIterator( 
      GroupingIterator<ITestableInput> it, 
      IResultsServiceContext context,
      IProgressMonitor monitor  )
    {
      super( it );
      _context = context;
      _monitor = monitor;
    }

    @Override
    protected List<ITestableInput> processGroup( List<ITestableInput> group )
    {
      PerformanceMeter meter = getMeter( getSequentialMeterId() );
      meter.start();
      
      try {
        List<IAttributedTestableInput> toProcess = getAcceptedAttributedInputs( group );
        // process() is skipped for groups with nothing to process, as its contract promises; the
        // whole group is still returned unchanged.
        if( !toProcess.isEmpty() ) {
          AbstractScopeGroupFilter.this.process( toProcess, _context, _monitor.subTask() );
        }
        return group;
      } finally {
        meter.stop();
      }
    }
  }

  private class ParallelProcessingIterator extends ParallelGroupProcessingIterator<ITestableInput, ITestableInput>
  {
    private final IResultsServiceContext _context;
    private final IParallelRunner _parallelRunner;
    private final IProgressMonitor _monitor;

    protected ParallelProcessingIterator(
            GroupingIterator<ITestableInput> iterator, 
            IParallelRunner parallelRunner, 
            IResultsServiceContext context,
            IProgressMonitor monitor)
    {
      // The runner's maximum job count is used as the number of groups gathered per batch.
      super( iterator, parallelRunner.getMaxParallelJobs() );
      _parallelRunner = parallelRunner;
      _context = context;
      _monitor = monitor;
    }

    @Override
    protected List<ITestableInput> process( List<ITestableInput> group )
    {
      List<IAttributedTestableInput> toProcess = getAcceptedAttributedInputs( group );
      if( !toProcess.isEmpty() ) {
        // May run concurrently with calls for other groups, so implementations must not share
        // mutable state between groups without synchronization.
        AbstractScopeGroupFilter.this.process( toProcess, _context, _monitor.subTask() );
      }
      return group;
    }

    @Override
    protected void runAndWait( Runnable[] runnables ) throws InterruptedException 
    {
      PerformanceMeter meter = getMeter( getParallelMeterId() );
      meter.start();
      
      try {
        IParallelWorker worker = _parallelRunner.startParallelJobs( runnables );
        // Blocks until all groups of the batch are done; the meter covers the full batch.
        worker.waitToFinish();
      } finally {
        meter.stop();
      }
    }
  }
  
  private String getSequentialMeterId()
  {
    return MessageFormat.format( "[{0}].process", getId() ); //$NON-NLS-1$
  }
  
  private String getParallelMeterId()
  {
    return MessageFormat.format( "[{0}].parallelProcess", getId() ); //$NON-NLS-1$
  }

  private static PerformanceMeter getMeter(String meterId)
  {
    // Meters are registered under AbstractScopeFilter.class, the same owner the per-input filter
    // uses.
    return ScopeProfiler.getMeter( AbstractScopeFilter.class, meterId );
  }
}
