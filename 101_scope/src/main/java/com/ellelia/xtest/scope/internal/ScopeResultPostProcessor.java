/*
 * Post-processes analysis results as they are pulled through a converting iterator, which times
 * each one and calls process. A violation whose source range touches no line in its input's
 * lines-to-check set is replaced by null and counted in context-local data. Scope results from
 * project file inputs record their project name in a context variable. The count formatter reads
 * the rejected counter back to show rejected and total counts during progress.
 */
package com.ellelia.xtest.scope.internal;

import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;
import com.ellelia.xtest.common.api.progress.ProgressMonitorUtil;
import com.ellelia.xtest.common.controller.progress.PostProcessorCountFormatter;
import com.ellelia.xtest.common.controller.progress.ResultPostProcessorProgressManager;
import com.ellelia.xtest.common.controller.progress.ResultsProgressCountFormatter;
import com.ellelia.xtest.common.iterators.AbstractConvertingIterator;
import com.ellelia.xtest.common.iterators.IteratorUtil;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.common.progress.IncrementalProgressStats;
import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.common.variables.VariablesResolverUtil;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IResultPostProcessorService;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.attributes.IResultAttributes;
import com.ellelia.xtest.scope.api.IScopeResult;
import com.ellelia.xtest.scope.api.ScopeAttributes;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.BitSet;
import java.util.Iterator;

/**
 * Post processor service for <code>IScopeFilter</code> mechanism.
 *
 */
public class ScopeResultPostProcessor implements IResultPostProcessorService
{
  /**
   * <code>IParasoftServiceContext</code> key to count violations rejected 
   * by scope mechanism.
   */
  private static final String SCOPE_REJECTED_COUNT_KEY = "scope.rejected.count.key";
  
  /*---------------------------------------------------------------------------*
   * IResultPostProcessorService api implementation
   *---------------------------------------------------------------------------*/  
  @Override
  public Iterable<IResult> attachProcessor( Iterable<IResult> input, 
                                            final IResultsServiceContext context,
                                            IProgressMonitor monitor )
  {
    // The monitor is made non-null before the progress manager is built on it.
    monitor = ProgressMonitorUtil.nonNull( monitor );
    // Shared by the convert step, which starts and stops it per result, and by the progress
    // manager.
    final IncrementalProgressStats stats = new IncrementalProgressStats();
    // The count formatter is created with the context so that it can read the rejected count,
    // which process stores there.
    final ResultPostProcessorProgressManager progressManager = 
      new ResultPostProcessorProgressManager( getName(), 
                                              stats, 
                                              monitor, 
                                              getCountFormatter( context ),
                                              getProgressHints() );
    
    final Iterator<IResult> mainIterator = 
      new AbstractConvertingIterator<IResult, IResult>( input.iterator() )
    {     
      @Override
      protected IResult convert( IResult next )
      {
        // A meter is fetched from the profiler for each result. Both the meter and the stats are
        // stopped in finally, so a throwing process call still ends both timings.
        final PerformanceMeter meter = getMeter();
        meter.start();
        try
        {
          stats.start();
          return process( next, context );
        }
        finally
        {
          meter.stop();
          stats.stop();
        }
      }
    };
    
    // Progress is reported as results leave the converting iterator.
    Iterator<IResult> exitIterator = progressManager.exitIterator( mainIterator );
    
    return  IteratorUtil.singletonIterable( exitIterator );
  }
      
  private static PerformanceMeter getMeter()
  {
    return Profiler.getProfiler( "Result Processors Profiler" ).getMeter( ScopeResultPostProcessor.class, "ScopeResultProcessor.process" );
  }

  protected ProgressDisplayHints getProgressHints()
  {
    // Normal severity with interval ticks, using an interval time base of 20.
    final ProgressDisplayHints hints = ProgressDisplayHints.severity( MessageSeverity.NORMAL );
    hints.bShowTicksInIntervals = true;
    hints.intervalTimeBase = 20;
    return hints;
  }
  
  @Override
  public String getName()
  {
    return Messages.SCOPE_PROCESSOR_NAME;
  }

  @Override
  public IResultAttributes adapt( IAttributedResult attributedResult )
  {
    // This processor supplies no result attributes for any result.
    return null;
  }

  //---------------------------------------------------------------------------
  // Processing -------------------------------------------------------------//
  //---------------------------------------------------------------------------
  
  private static IResult process( IResult result, IParasoftServiceContext context )
  {
    // Results that are not violations skip the line check and pass on, after project name
    // collection.
    if( result instanceof IViolation )
    {
      if( !isAccepted( ( IViolation )result ) ) // filter out unaccepted violations
      {
        // Each rejected violation adds one to the context counter that the count formatter shows.
        ServiceContextLocalData.incrementIntData( context, SCOPE_REJECTED_COUNT_KEY );
        return null;
      }
    }
    
    // Kept violations also pass through here, but addProjectName acts only on IScopeResult
    // instances.
    addProjectName( context, result );
    return result;
  }
  
  private static void addProjectName( IParasoftServiceContext context, IResult result )
  {
    if( !( result instanceof IScopeResult ) )
      return;
    
    String sProjectName = null;
    ITestableInput input = (( IScopeResult ) result).getInput();
    
    // Only project file inputs contribute a project name; it is collected under
    // "projects.in.scope.context.data".
    if( input instanceof IProjectFileTestableInput ) {
      sProjectName = (( IProjectFileTestableInput )input).getProjectName();
      VariablesResolverUtil.collectValue(context, "projects.in.scope.context.data", sProjectName);
    } 
  }

  /**
   * Any missing piece counts as accepted: no location, range, input or lines-to-check set, or a
   * start line of -1. A violation is rejected only when a set exists and none of the lines its
   * range covers is set.
   */
  private static boolean isAccepted( IViolation violation )
  {
    IResultLocation resultLocation = violation.getResultLocation();
    if( resultLocation == null )
      return true;
    
    ISourceRange sourceRange = resultLocation.getSourceRange();
    if( sourceRange == null )
      return true;
    
    ITestableInput input = resultLocation.getTestableInput();
    if( input == null )
      return true;

    BitSet linesToCheck = ScopeAttributes.getLinesToCheck( input );
    if( linesToCheck == null )
      return true;

    int startLine = sourceRange.getStartLine();
    if( startLine == -1 )
      return true;

    // The start line is tested first, so the loop below begins at startLine + 1.
    if( linesToCheck.get( startLine ) )
      return true;

    int endLine = sourceRange.getEndLine();
    if( ( sourceRange.getEndLineOffset() == 0 ) && ( endLine > startLine ) )
    {
      // if violation is at line beginning - exclude last line from searching range
      endLine--;
    }

    for( int i = startLine + 1; i <= endLine; i++ )
    {
      if( linesToCheck.get( i ) )
        return true;
    }
    
    // No covered line is set, so the violation is out of scope.
    return false;
  }

  /**
   * The rejected count is read on every message, so the shown numbers stay current. With
   * violations 7 and a counter of 3, the format receives 3 and 10.
   */
  protected ResultsProgressCountFormatter getCountFormatter(final IParasoftServiceContext context)
  {
    return new PostProcessorCountFormatter() {
      @Override
      protected String getMessage(String baseTickInfo, int violations) {
        final int rejected = ServiceContextLocalData.getIntContextData(context, SCOPE_REJECTED_COUNT_KEY);
        return NLS.getFormatted(Messages.SCOPE_PROCESSOR_FORMAT_IN_PROGRESS,
            new Object[]{rejected, violations + rejected});
      }
    };
  }
}
