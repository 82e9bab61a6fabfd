/*
 * Turns each testable input into a scope result on demand. File inputs become accepted or rejected
 * results, based on scope attributes already set on the input; non-file inputs become null.
 * attachAnalyzer wraps the input iterator in a converting iterator that times each conversion with
 * stats it shares with the progress manager. The progress manager's exit iterator then wraps that
 * iterator, and the result is returned through IteratorUtil.singletonIterable. Settings and
 * diagnostic text come from ScopeAnalyzerDiagnostics, and analyzer info is one shared static
 * instance.
 */
package com.ellelia.xtest.scope.internal;

import com.ellelia.xtest.analyzers.api.IAnalyzerInfo;
import com.ellelia.xtest.analyzers.api.IAnalyzerService;
import com.ellelia.xtest.common.ParasoftConstants;
import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.io.IFileInfoService;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressMonitorUtil;
import com.ellelia.xtest.common.controller.AbstractAnalyzerInfo;
import com.ellelia.xtest.common.iterators.AbstractConvertingIterator;
import com.ellelia.xtest.common.iterators.IteratorUtil;
import com.ellelia.xtest.common.progress.IncrementalProgressStats;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.scope.ScopeResult;
import com.ellelia.xtest.scope.api.IScopeResult;
import com.ellelia.xtest.scope.api.ScopeAttributes;
import com.ellelia.xtest.services.api.IBundleInfo;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;
import com.ellelia.xtest.services.api.diagnostics.ServiceDiagnosticCollector;

import java.util.BitSet;
import java.util.Iterator;
import java.util.Properties;

/**
 * Implementation of <code>IAnalyzerService</code> interface.
 * <p>
 * Analyzer based on <code>IScopeFilter</code> services. This analyzer does not
 * have facilities for report generation.
 *
 */
public class ScopeAnalyzer implements IAnalyzerService, IDiagnosableService
{
  /*-----------------------------------------------------------------------------*
   * IAnalyzerService implementation
   *-----------------------------------------------------------------------------*/

  /**
   * Returns true as analyzer is always enabled.
   */
  @Override
  public boolean isEnabled( ITestConfigurationServiceContext context, IConsole console ) {
    return true;
  }
  
  /**
   * Nothing is converted here: inputs are only read and turned into results as the caller
   * iterates, so timing and progress follow the caller's pace.
   */
  @Override
  public Iterable<IResult> attachAnalyzer( final Iterable<ITestableInput> inputs, final IResultsServiceContext context, IProgressMonitor monitor )
  {
    ServiceDiagnosticCollector.collect( this, context );
    
    // The monitor must be non-null from here on, because the progress manager constructor calls
    // setCountFormatter on it straight away.
    monitor = ProgressMonitorUtil.nonNull( monitor );
    
    // The conversion iterator writes to these stats through start/stop, and the progress manager
    // reads the same instance.
    final IncrementalProgressStats stats = new IncrementalProgressStats();
    final ScopeAnalyzerProgressManager progressManager =
      new ScopeAnalyzerProgressManager( stats, monitor );
    
    // The file info service is looked up once per attach and captured by the iterator, which uses
    // it to count lines when the input has no total-lines attribute.
    final IFileInfoService fileInfoService = ServiceUtil.getService(IFileInfoService.class, context);
    
    final Iterator<IResult> it = 
        new AbstractConvertingIterator<ITestableInput, IResult>( inputs.iterator() ) {
      @Override
      protected IResult convert( ITestableInput next ) {
        // The finally block stops the stats even when building the result throws, so a failed
        // input doesn't leave the timer running.
        try {
          stats.start();
          return getScopeResult(next, fileInfoService);
        }
        finally{
          stats.stop();
        }
      }
    };

    // Results pass through the progress manager's exit iterator, so progress is reported as each
    // result leaves, not when it is built.
    final Iterator<IResult> exitIterator = progressManager.exitIterator( it );
    
    return IteratorUtil.singletonIterable( exitIterator );
  }
  
  /*-----------------------------------------------------------------------------*
   * IService implementation
   *-----------------------------------------------------------------------------*/
  @Override
  public Properties getServiceSettings( IParasoftServiceContext context )
  {
    return ScopeAnalyzerDiagnostics.getServiceSettings( context );
  }

  @Override
  public String getDiagnosticInfo( IParasoftServiceContext context, VerbosityLevel level )
  {
    return ScopeAnalyzerDiagnostics.getDiagnosticInfo( context );
  }
  
  /**
   * Generates {@code IScopeResult} for given testable input if input points to a 
   * file. Return null otherwise.
   */
  private static IScopeResult getScopeResult(ITestableInput input, IFileInfoService fileInfoService) { 
    // Only file inputs get a scope result; for any other input the converting iterator receives
    // null.
    if (!(input instanceof IFileTestableInput)) return null;
    
    // A negative total-lines attribute is treated as unknown, and the lines are then counted from
    // the file; for example, -1 leads to the count from TestableInputUtil.getLinesCount.
    int totalLines = ScopeAttributes.getTotalLines(input);
    if (totalLines < 0)
      totalLines = TestableInputUtil.getLinesCount( input, fileInfoService );
    
    // A rejected result records the id of the filter that rejected the input, read from the same
    // attributes.
    if (!ScopeAttributes.isAccepted(input))
      return ScopeResult.createRejected(input, totalLines, ScopeAttributes.getRejectedByFilterId(input));
    
    // The lines-to-check bit set is passed on unchanged; ScopeResultPostProcessor later reads the
    // same attribute to drop violations outside the checked lines.
    BitSet linesToCheck = ScopeAttributes.getLinesToCheck(input);
    return ScopeResult.createAccepted(input, totalLines, linesToCheck);
  }

  /*-----------------------------------------------------------------------------*
   * private
   *-----------------------------------------------------------------------------*/
  public static final String SCOPE_ANALYZER_NAME = Messages.SCOPE_ANALYZER_NAME;
  public static final String SCOPE_ANALYZER_VERSION = "1.0";
  
  /**
   * Fixed analyzer metadata: id, the localized name and version "1.0", reporting the PRE_ANALYIS
   * analysis types.
   */
  private static final class ScopeAnalyzerInfo extends AbstractAnalyzerInfo {
    ScopeAnalyzerInfo() { super("com.ellelia.xtest.scope.analyzer", SCOPE_ANALYZER_NAME, SCOPE_ANALYZER_VERSION); }
    @Override
    public String[] getAnalysisTypes() { return ParasoftConstants.PRE_ANALYIS; }
    @Override
    protected IBundleInfo getBundleInfo() { return ServiceUtil.getServicesProvider().getBundleInfo(this.getClass()); }
  }
  
  /**
   * One shared instance, built when the class loads, is returned on every getAnalyzerInfo call.
   */
  private static final ScopeAnalyzerInfo SCOPE_ANALYZER_INFO = new ScopeAnalyzerInfo();

  @Override
  public IAnalyzerInfo getAnalyzerInfo()
  {
    return SCOPE_ANALYZER_INFO;
  }

}
