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
 * Base implementation for the {@link IResultPostProcessorService} interface which should be subclassed by all implementations.
 * <p>
 * This implementation adds the following features:
 * <ul>
 * <li>Provides {@link #getGroupingIterator} for easily adding special grouping requirements in subclasses</li>
 * <li>Provides {@link #isPostProcessRequired(IResult)} for skipping post-processing groups for which a post-processor need not apply</li>
 * <li>Interacts with the Progress Monitor API to produce 'processing...' messages</li> and finally
 * <li>Provides this implementation with a homogeneous feel in the event multiple implementations are needed</li>
 * </ul>
 * </p>
 */

public abstract class AbstractResultPostProcessor
  implements IResultPostProcessorService, IParasoftLicensedService, IDiagnosableService
{
  /** Profile meter ID for all adapt methods. */
  protected static final String ADAPT_PROFILER_ID = "adapt";

  /** Key suffix used to store whether the license info message has been printed in the context. */
  private static final String POSTPROCESSOR_LICENSE_INFO_PRINTED_KEY = ".license.info.printed.key";

  private static final String PARALLEL_PROCESS    = "parallelProcess";
  private static final String SEQUENTIAL_PROCESS  = "process";
  
  private static final int PARALLEL_JOB_LIMIT = 8;
  
  /**
   * Filters and adapts results only if needed.
   * This implementation also prints messages to the progress monitor when processing takes place and prints any available
   * license information only once to the console.
   *
   * @see IResultPostProcessorService#attachProcessor(Iterable,IResultsServiceContext,IProgressMonitor)
   */
  public final Iterable<IResult> attachProcessor( Iterable<IResult> inputs, IResultsServiceContext context,
                                                  IProgressMonitor monitor )
  {
    // Replaces a null monitor, so later progress calls need no null checks.
    monitor = ProgressMonitorUtil.nonNull( monitor );

    ServiceDiagnosticCollector.collect( this, context );

    // verify result processor can be attached
    if( !verifyProcessor( context ) ) {
      // If the processor cannot attach, the inputs are returned unchanged and no processing or
      // progress wrapping takes place.
      return inputs;
    }

    if( !isLicenseEnabled( context ) ) {
      final IConsole console = ConsoleServiceUtil.getConsoleSafe( context );
      // The flag is kept per context and per processor name, so the no-license message appears
      // only once per context even if this method is called many times.
      final boolean bInfoPrinted = ServiceContextLocalData.getBooleanContextData( context, getName() + POSTPROCESSOR_LICENSE_INFO_PRINTED_KEY );
      if( !bInfoPrinted ) {
        final String sMessage = NLS.getFormatted( Messages.IS_DISABLED_NO_LICENSE, new Object[] { getName() } );
        console.writeln( sMessage );
        Logger.getLogger().warn( getName() + " is disabled (no license)" );
        ServiceContextLocalData.addContextData( context, getName() + POSTPROCESSOR_LICENSE_INFO_PRINTED_KEY, Boolean.TRUE );
      }
      return inputs;
    }

    // Parallel mode needs a runner that reports more than one job. The count is then capped by
    // getParallelLimit. For example, a runner with 16 jobs and the default limit of 8 gives 8
    // jobs; a runner with 0 jobs still gives 1.
    int parallelJobs = 1;

    final IParallelRunner parallelRunner = ServiceUtil.getService( IParallelRunner.class, context );
    if ( parallelRunner != null ) {
      parallelJobs = Math.max( parallelJobs, parallelRunner.getMaxParallelJobs() );
      // A limit of zero or less turns the cap off, so the runner's maximum is used.
      if ( getParallelLimit() > 0 ) {
        parallelJobs = Math.min( parallelJobs, getParallelLimit() );
      }
    }
    
    // The meter name follows the chosen mode, so parallel and sequential timings are recorded
    // separately.
    String meterId = parallelJobs > 1 ? PARALLEL_PROCESS : SEQUENTIAL_PROCESS;
    final PerformanceMeter profiler = getProfileMeter( meterId );
    final AbstractProgressStats stats = new PerformanceMeterProgressStats( profiler );
    final ResultsProgressCountFormatter countFormatter = getCountFormatter( context );
    final ResultPostProcessorProgressManager progressManager = new ResultPostProcessorProgressManager( getName(), stats, monitor, countFormatter, getProgressDisplayHints() );

    // Obtain a grouping iterator, and wrap around it a multi-threading-capable one
    GroupingIterator<IResult> groupingIt = getGroupingIterator( inputs.iterator(), context );
    // The parallel branch is chosen only when parallelJobs > 1, and that can only happen when
    // parallelRunner is not null.
    final AbstractIterator<IResult> processingIterator = (parallelJobs > 1) ? new ParallelProcessingIterator( groupingIt, parallelRunner, parallelJobs, context )
                                                                            : new SequentialProcessingIterator( groupingIt, context );
    final boolean bSafeMode = AbstractSafeServiceFactory.isSafeMode( context );
    processingIterator.setSafeMode( bSafeMode );

    // Processing is lazy: no group is processed until the caller iterates the returned iterable.
    // It wraps a single iterator, so it is meant to be iterated once.
    Iterator<IResult> exitIterator = progressManager.exitIterator( processingIterator );
    return IteratorUtil.singletonIterable( exitIterator );
  }
  
  protected int getParallelLimit() {
    return PARALLEL_JOB_LIMIT;
  }

  //-----------------------------------------------------------------------------------------------
  // Overridable methods
  //-----------------------------------------------------------------------------------------------

  /**
   * Customizes the default progress display hints of this postprocessor.
   * <ul>
   * <li>Sub-classes may choose to override this method if they wish to
   * focus on less detailed information such as percentages, or if they
   * want to set a message severity different than the default.</li>
   * <li>The default severity level is {@link MessageSeverity#NORMAL}</li>
   * <li>The default interval time base is 20</li>
   * </ul>
   *
   * @return the progress display hints for this post-processor
   */
  protected ProgressDisplayHints getProgressDisplayHints()
  {
    // Progress is shown as ticks at intervals, using a time base of 20.
    ProgressDisplayHints hints = ProgressDisplayHints.severity( MessageSeverity.NORMAL );
    hints.bShowTicksInIntervals = true;
    hints.intervalTimeBase = 20;
    return hints;
  }

  /**
   * @return the progress message formatter for this postprocessor.
   *         The default message formatter reports post-processing tasks using:
   *         "X of Y processed files".<br/>
   *         Sub-classes may choose to override this message to:
   *         <ol>
   *           <li>select a formatter different than the default</li>
   *           <li>count a different type of items (e.g. groups) other than the default file count</li>
   *           <li>print a different message suggesting the actual processing steps taking place</li>
   *         </ol>
   */
  protected ResultsProgressCountFormatter getCountFormatter( IParasoftServiceContext context )
  {
    return new PostProcessorCountFormatter();
  }

  /** {@inheritDoc} */
  public boolean isLicenseEnabled( IParasoftServiceContext context )
  {
    ILicenseService licenseService = ServiceUtil.getLicenseService( context );
    if( licenseService == null ) {
      return false;
    }
    else {
      // This is enabled only when the license service enables the "Main" feature. Without a
      // license service it is treated as unlicensed.
      return licenseService.isEnabled( "Main" );
    }
  }

  /** {@inheritDoc} */
  public Properties getServiceSettings( IParasoftServiceContext context )
  {
    return null;
  }

  /** {@inheritDoc} */
  public String getDiagnosticInfo( IParasoftServiceContext context, VerbosityLevel verbosity )
  {
    return null;
  }

  //-----------------------------------------------------------------------------------------------
  // Abstract methods
  //-----------------------------------------------------------------------------------------------

  /**
   * Executed after the last process has been completed.
   *
   * @param context the context for which this service is provided
   */
  protected void notifyEndReached( ITestConfigurationServiceContext context )
  {
  }

  /**
   * Transforms the given group of {@link IResult} objects.
   *
   * @param group the result objects to be processed
   * @param context the context for which this service is provided
   * @return a list of transformed results based on the input results
   */
  protected abstract List<IResult> process( final List<IResult> group, final IResultsServiceContext context );

  /**
   * Subclasses implements this method providing information about the capabilities of the processor.
   * <p>
   * Examples: SAExpert may not have an extension applicable to the current connected tool and hence not able to attach a processor.<br/>
   * The report exporter services should be able to attach a processor to generate a partial report with the results obtained so far in case of
   * exceptional exiting.<br/>
   *
   * @param context
   * @return true if the processor can be attached to the results, false otherwise
   */
  protected abstract boolean verifyProcessor( IParasoftServiceContext context );

  /**
   * Subclasses may implement this method allowing to skip processes requests on a test results group.
   * <p>
   * Example: a post-processor that modifies source result objects should implement this method to interrogate each {@link IResult} element
   * in order and decide whether to indicate to the caller that a process is needed or not. For example the resource-aware notation post-processing
   * makes sense to process only if groups indicate at least violations exist that belong to the scope of the extension.
   * </p>
   *
   * @param result the group test results input object about which the method checks whether process is required
   * @return true if processing should take place on the group of results, false if processing should be skipped for this group
   */
  protected abstract boolean isPostProcessRequired( IResult result );

  //-----------------------------------------------------------------------------------------------
  // Additional helper methods
  //-----------------------------------------------------------------------------------------------

  /**
   * @return the profiler meter objects used by this post-processor
   */
  protected PerformanceMeter getProfileMeter( String sMethodName )
  {
    String sBaseMeterId = this.getClass().getName();
    // Keeps only the simple class name. For example, a.b.Foo with "process" gives the meter id
    // "Foo.process".
    sBaseMeterId = sBaseMeterId.substring( sBaseMeterId.lastIndexOf( "." ) + 1 );
    return ResultsProfiler.getMeter( this.getClass(), sBaseMeterId + "." + sMethodName );
  }

  //-----------------------------------------------------------------------------------------------
  // Helper methods related to group processing
  //-----------------------------------------------------------------------------------------------

  /**
   * Returns a {@link PostProcessorGroupingIterator} object that groups the results by their input owner.
   * <p>
   * Subclasses may choose to override this method if they wish to:
   * <ul><li> Provide their own grouping iterator implementation</li></ul>
   * </p>
   *
   * @param iterator the results to be iterated over
   * @param context the context from which to create a grouping iterator
   */
  protected GroupingIterator<IResult> getGroupingIterator( Iterator<IResult> iterator, IResultsServiceContext context )
  {
    return new PostProcessorGroupingIterator( iterator );
  }

  /**
   * Checks whether the given group needs processing, based on its first element.
   *
   * @param group the results group
   * @return false for an empty group, otherwise the result of {@link #isPostProcessRequired(IResult)} for the first element
   */
  protected boolean isPostProcessRequired( List<IResult> group )
  {
    // An empty group never reaches process, so implementations can assume at least one element.
    if( group.isEmpty() ) {
      return false;
    }
    // Only the first element is checked, since groups hold results from a single input.
    return isPostProcessRequired( group.get( 0 ) );
  }

  private class SequentialProcessingIterator
  extends GroupProcessingIterator<IResult,IResult>
  {
    private final IResultsServiceContext _context;

    SequentialProcessingIterator( GroupingIterator<IResult> it, IResultsServiceContext context )
    {
      super(it);
      _context = context;
    }

    @Override
    protected void iterationEnded()
    {
      super.iterationEnded();
      AbstractResultPostProcessor.this.notifyEndReached( _context );
    }

    @Override
    protected List<IResult> processGroup( List<IResult> group )
    {
      // Skipped groups pass through unchanged.
      if( !AbstractResultPostProcessor.this.isPostProcessRequired(group) ) {
        return group;
      }
      final PerformanceMeter meter = AbstractResultPostProcessor.this.getProfileMeter( SEQUENTIAL_PROCESS );
      meter.start();
      try {
        return AbstractResultPostProcessor.this.process( group, _context );
      }
      catch( Throwable thr ) {
        Logger.getLogger().errorTrace( thr );
        return group;
      }
      finally {
        meter.stop();
      }
    }
  }

  private class ParallelProcessingIterator
  extends ParallelGroupProcessingIterator<IResult, IResult>
  {
    private final IResultsServiceContext _context;
    private final IParallelRunner _parallelRunner;

    /**
     * Limits on the groups and elements buffered for parallel work at one time.
     */
    private static final int MAX_GROUPS = 128;
    private static final int MAX_ELEMENTS = 4000;

    protected ParallelProcessingIterator( GroupingIterator<IResult> iterator, IParallelRunner parallelRunner, int maxParallelJobs, IResultsServiceContext context ) {
      // The filter uses the same rule as isPostProcessRequired(List): empty groups and groups
      // whose first element needs no processing are rejected.
      super( iterator, maxParallelJobs, MAX_GROUPS, MAX_ELEMENTS, new ITypedFilter<List<IResult>>() {
        public boolean accepts(List<IResult> results) {
          if( UCollection.isEmpty(results) ) {
            return false;
          }
          return AbstractResultPostProcessor.this.isPostProcessRequired( results.get(0) );
        }
      } );
      _context = context;
      _parallelRunner = parallelRunner;
    }

    @Override
    protected void iterationEnded()
    {
      super.iterationEnded();
      AbstractResultPostProcessor.this.notifyEndReached( _context );
    }

    @Override
    protected List<IResult> process( List<IResult> group )
    {
      // The group is checked again here as well as in the filter, so skipped groups are returned
      // unchanged on this path too.
      if( !AbstractResultPostProcessor.this.isPostProcessRequired(group) ) {
        return group;
      }
      try {
        return AbstractResultPostProcessor.this.process( group, _context );
      }
      catch( Throwable thr ) {
        Logger.getLogger().errorTrace( thr );
        return group;
      }
    }

    @Override
    protected void runAndWait( Runnable[] runnables ) throws InterruptedException
    {
      final PerformanceMeter meter = AbstractResultPostProcessor.this.getProfileMeter( PARALLEL_PROCESS );
      meter.start();
      try {
        // Arguments -1 and 0 are passed as given to the runner. The wait blocks until every
        // runnable has finished, and the meter stops even if the wait is interrupted.
        IParallelWorker worker = _parallelRunner.startParallelJobs( runnables, -1, 0 );
        worker.waitToFinish();        
      }
      finally {
        meter.stop();
      }
    }
  }
}
