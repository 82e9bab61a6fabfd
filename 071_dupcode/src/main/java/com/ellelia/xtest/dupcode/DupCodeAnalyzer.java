/*
 * Finds duplicated code by running the enabled duplicate-code rules of each pre-analyzer result
 * and turning their errors into violation results. attachAnalyzer first checks that the
 * pre-analyzer service exists and reports itself enabled. It then returns one combined iterator:
 * the analyzer info comes first, then one SequentialProcessingIterator per pre-analyzer result.
 * Each rule runs only when that iterator reaches it, through runDupCodeRule and
 * runDupCodeAnalysis, which hand each implementation to a single or group runner. When the
 * combined iteration ends, postAnalyze clears the pre-analyzer's data, and a shared progress
 * monitor gives each enabled rule 100 units.
 */
package com.ellelia.xtest.dupcode;

import com.ellelia.xtest.analyzers.api.IAnalyzerInfo;
import com.ellelia.xtest.analyzers.api.IAnalyzerService;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressMonitorUtil;
import com.ellelia.xtest.common.controller.AbstractAnalyzerInfo;
import com.ellelia.xtest.common.iterators.AbstractIterator;
import com.ellelia.xtest.common.iterators.IteratorUtil;
import com.ellelia.xtest.common.iterators.MultipleIterator;
import com.ellelia.xtest.common.iterators.SingleItemProcessingIterator;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.dupcode.IDupCodePreAnalyzer.IPreAnalyzerResult;
import com.ellelia.xtest.dupcode.api.IDupCodeImpl;
import com.ellelia.xtest.dupcode.api.IDupCodeRule;
import com.ellelia.xtest.dupcode.api.IDupCodeService;
import com.ellelia.xtest.dupcode.api.IGroupDupCodeImpl;
import com.ellelia.xtest.dupcode.api.ISingleDupCodeImpl;
import com.ellelia.xtest.dupcode.api.ITokenProvider;
import com.ellelia.xtest.dupcode.internal.DupCodeError;
import com.ellelia.xtest.dupcode.internal.DupCodeProfiler;
import com.ellelia.xtest.dupcode.internal.DupCodeUtil;
import com.ellelia.xtest.dupcode.internal.DupCodeViolation;
import com.ellelia.xtest.dupcode.internal.GroupDupCodeImplRunner;
import com.ellelia.xtest.dupcode.internal.SingleDupCodeImplRunner;
import com.ellelia.xtest.results.api.IDupCodeViolation;
import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.services.api.IBundleInfo;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Uses implementations of {@link IDupCodePreAnalyzer} service to find duplicate code.
 */
public class DupCodeAnalyzer implements IAnalyzerService {

  /**
   * Context-local flag key, so the enabled or disabled message is written only the first time
   * isEnabled runs for a given context.
   */
  private static final String DUP_CODE_INFO_PRINTED_KEY = "dup.code.info.printed.key"; //$NON-NLS-1$

  //////////////////////////////////////////////
  // TestableResourcesIteratorProvider methods

  public Iterable<IResult> attachAnalyzer( final Iterable<ITestableInput> inputs,
                                           final IResultsServiceContext context,
                                           IProgressMonitor monitor ) {

    // Returns false only when no matching pre-analyzer service is registered, and then no results
    // are produced.
    if( !initializeAnalyzer( context, monitor ) ) {
      return Collections.emptyList();
    }

    IConsole console = ConsoleServiceUtil.getConsoleSafe( context );
    if( !isEnabled( context, console ) ) {
      return Collections.emptyList();
    }

    // Done after the enabled check, so the monitor is replaced only on the path that actually
    // reports progress.
    monitor = ProgressMonitorUtil.nonNull( monitor );

    List<IPreAnalyzerResult> preAnalyzerResults = getPreAnalyzerResults( context );

    int rulesCount = countEnabledRules( preAnalyzerResults );
    // Each enabled rule gets 100 units, which matches the subTask(100) each rule takes in
    // processItem; for example, two results with 3 and 2 enabled rules start a 500-unit task.
    monitor.startTask( rulesCount * 100 );

    List<Iterator<IResult>> itList = new ArrayList<Iterator<IResult>>();
    // The analyzer info is always the first item, even when no pre-analyzer result has any enabled
    // rule.
    itList.add( Collections.<IResult>singleton( getAnalyzerInfo() ).iterator() );
    for( IPreAnalyzerResult result : preAnalyzerResults ) {
      AbstractIterator<IResult> it = new SequentialProcessingIterator( result, context, monitor );
      it.setSafeMode( true );
      itList.add( it );
    }
    // Rules run lazily as the caller consumes this iterator, so cleanup is tied to the end of
    // iteration rather than to the return of this method.
    MultipleIterator<IResult> multiIt = new MultipleIterator<IResult>( itList ) {
      protected void iterationEnded() {
        postAnalyze( context );
      }
    };

    return IteratorUtil.singletonIterable( multiIt );
  }

  /////////////////////////////////////////////
  // IAnalyzerService methods

  @Override
  public boolean isEnabled( ITestConfigurationServiceContext context, IConsole console ) {
    // Stays false when no pre-analyzer is found, so the message logic below still runs and reports
    // the analyzer as not enabled.
    boolean bEnabled = false;
    IDupCodePreAnalyzer preAnalyzer = getPreAnalyzer( context );
    if( preAnalyzer != null ) {
      bEnabled = preAnalyzer.isEnabled( context, console );
    }
    final boolean bInfoPrinted = ServiceContextLocalData.getBooleanContextData( context, DUP_CODE_INFO_PRINTED_KEY );
    if( !bInfoPrinted ) {
      String sAnalyzerName = getAnalyzerInfo().getShortName();
      // The enabled message goes to both the console and the log, while the disabled message goes
      // only to the log.
      if( bEnabled ) {
        String sMessage = NLS.getFormatted( Messages.DETECTION_ENABLED, new Object[]{sAnalyzerName} );
        console.writeln( sMessage );
        Logger.getLogger().info( sMessage );
      } else {
        Logger.getLogger().info( NLS.getFormatted( Messages.DETECTION_NOT_ENABLED, new Object[]{sAnalyzerName} ) );
      }
      // The flag is set whether or not the analyzer is enabled, so later calls in the same context
      // print nothing.
      ServiceContextLocalData.addContextData( context, DUP_CODE_INFO_PRINTED_KEY, Boolean.TRUE );
    }

    return bEnabled;
  }

  //////////////////////////////////
  // IAnalyzerService methods

  @Override
  public IAnalyzerInfo getAnalyzerInfo() {
    IDupCodeService service = DupCodeUtil.getDupCodeService();
    // A new info object is built on each call from the service's analyzer id, and several methods
    // here call this repeatedly.
    return new DupCodeAnalyzerInfo( service.getAnalyzerId() );
  }

  ////////////////////////////////////////////
  // implementation

  /**Initialize analyzer data. Return <code>true</code> if analyzer can be used in the current context or <code>false</code> otherwise.
   */
  protected boolean initializeAnalyzer( IResultsServiceContext context, IProgressMonitor monitor ) {
    IDupCodePreAnalyzer preAnalyzer = getPreAnalyzer( context );
    if( preAnalyzer == null ) {
      Logger.getLogger().error( "Failed to initialize Code Duplications Detection analysis. Code Duplicates Pre Analyzer not found." ); //$NON-NLS-1$
      return false;
    }

    return true;
  }

  /**
   * Clean all analyzer data after analysis has finished.
   */
  protected void postAnalyze( ITestConfigurationServiceContext context ) {
    // Looked up again rather than cached, because every lookup here queries the registered
    // services anew.
    IDupCodePreAnalyzer preAnalyzer = getPreAnalyzer( context );
    if( preAnalyzer != null ) {
      preAnalyzer.clear();
    } else {
      Logger.getLogger().error( "Predupcode analyzer not found." );
    }
  }

  private IDupCodeViolation[] runDupCodeRule( IProgressMonitor progress,
                                              IParasoftServiceContext context,
                                              ITokenProvider tokenProvider,
                                              ITestableInputProvider inputProvider,
                                              IDupCodeRule rule ) throws InterruptedException {
    // The 100 units are split 85 for running the implementations and 15 for converting errors; for
    // example, with 30 errors, each error ticks one of 30 units inside the last 15.
    progress.startTask( 100 );
    try {
      DupCodeError[] aErrors = runDupCodeAnalysis(
        rule, progress.subTask( 85 ), tokenProvider, inputProvider, context );

      List<IDupCodeViolation> violations = new ArrayList<IDupCodeViolation>();

      IProgressMonitor subTask = progress.subTask( 15 );
      subTask.startTask( aErrors.length );
      try {
        for( DupCodeError error : aErrors ) {
          subTask.tick();
          IPathElement[] pathElements = error.getPathElements();
          // Errors without path elements are dropped, and for the rest the first path element's
          // location becomes the violation's location.
          if( !UArrays.isEmpty( pathElements ) ) {
            IResultLocation location = pathElements[0].getLocation();
            String message = error.getErrorMessage();
            try {
              IDupCodeViolation vio = toDupCodeViolation( rule, location, message, pathElements );
              violations.add( vio );
            } catch( Exception exc ) {
              Logger.getLogger().debug( exc );
            }
          }
        }
      } finally {
        subTask.endTask();
      }
      IDupCodeViolation[] aViolations = violations.toArray( new IDupCodeViolation[violations.size()] );
      // The rule gets the final say over which converted violations are returned.
      IDupCodeViolation[] filteredViolations = rule.filterViolations( aViolations );
      return filteredViolations;
    } finally {
      progress.endTask();
    }
  }

  /**
   * Run dup code analysis provided by the specified rule.
   */
  private static DupCodeError[] runDupCodeAnalysis( IDupCodeRule rule,
                                                    IProgressMonitor progress,
                                                    ITokenProvider tokens,
                                                    ITestableInputProvider inputProvider,
                                                    IParasoftServiceContext context)
  throws InterruptedException {
    List<IDupCodeImpl> implementations = rule.getImplementations( context, tokens );
    // With no implementations, the shared empty array is returned before any progress task is
    // started on the given monitor.
    if( implementations == null || implementations.size() == 0 ) {
      return EMPTY_DUP_CODE_ERROR;
    }

    // Each implementation gets 100 units, and each runner receives its own subTask(100).
    progress.startTask( "", implementations.size() * 100 ); //$NON-NLS-1$
    try {
      DupCodeError[] aErrs;
      List<DupCodeError> errors = new ArrayList<DupCodeError>();
      for( IDupCodeImpl dupCodeImpl : implementations ) {
        Logger.getLogger().debug( "Running implementation " + dupCodeImpl.getClass().getSimpleName() ); //$NON-NLS-1$

        // Reset on every pass so that an implementation of neither known kind adds nothing,
        // instead of adding the previous implementation's errors again.
        aErrs = null;
        if (dupCodeImpl instanceof ISingleDupCodeImpl) {
          SingleDupCodeImplRunner implRunner = new SingleDupCodeImplRunner(rule, tokens, inputProvider, context);
          ISingleDupCodeImpl singleDupCodeImpl = (ISingleDupCodeImpl) dupCodeImpl;
          aErrs = implRunner.run(singleDupCodeImpl, progress.subTask( 100));
        } else if(dupCodeImpl instanceof IGroupDupCodeImpl) {
          GroupDupCodeImplRunner implRunner = new GroupDupCodeImplRunner(rule, tokens, inputProvider, context);
          IGroupDupCodeImpl groupDupCodeImpl = (IGroupDupCodeImpl) dupCodeImpl;
          aErrs = implRunner.run(groupDupCodeImpl, progress.subTask( 100));
        } else {
          Logger.getLogger().error("Illegal instance of IDupCodeImplementation received.");
        }

        // Errors are gathered in implementation order, and empty or null runner results add
        // nothing.
        if( aErrs != null && aErrs.length > 0 ) {
          errors.addAll( Arrays.asList( aErrs ) );
        }
      }
      return errors.toArray( new DupCodeError[errors.size()] );
    } finally {
      progress.endTask();
    }
  }

  ///////////////////////////////////////////
  // helper methods

  private List<IPreAnalyzerResult> getPreAnalyzerResults( IParasoftServiceContext context ) {
    IDupCodePreAnalyzer preAnalyzer = getPreAnalyzer( context );
    if( preAnalyzer != null ) {
      return preAnalyzer.getResults();
    }
    Logger.getLogger().error( "Predupcode analyzer not found." ); //$NON-NLS-1$
    return Collections.emptyList();
  }

  protected IDupCodePreAnalyzer getPreAnalyzer( IParasoftServiceContext context ) {
    // Returns the first registered analyzer service that both implements IDupCodePreAnalyzer and
    // has the parser id, or null when none matches.
    List<IAnalyzerService> analyzers = ServiceUtil.getServices( IAnalyzerService.class, context );
    for( IAnalyzerService analyzer : analyzers ) {
      if( analyzer instanceof IDupCodePreAnalyzer
          && "com.ellelia.xtest.dupcode.parser".equals( analyzer.getAnalyzerInfo().getId() ) ) { //$NON-NLS-1$
        return (IDupCodePreAnalyzer)analyzer;
      }
    }

    return null;
  }

  protected IDupCodeViolation toDupCodeViolation(
    IDupCodeRule rule, IResultLocation location, String message, IPathElement[] pathElements ) {

    // Each violation records the rule id and language from the rule, plus this analyzer's id.
    String sAnalyzerId = getAnalyzerInfo().getId();
    String sRuleId = rule.getId();
    String sLang = rule.getLanguageId();
    return new DupCodeViolation( sRuleId, sAnalyzerId, location, message, sLang, pathElements );
  }

  private static int countEnabledRules( List<IPreAnalyzerResult> preAnalyzerResults ) {
    int count = 0;
    for( IPreAnalyzerResult result : preAnalyzerResults ) {
      // Sums the enabled rules of every result, so a rule enabled in two results is counted twice,
      // matching the two times it will run.
      count += result.getEnabledRules().size();
    }
    return count;
  }

  private static PerformanceMeter getProfileMeter( String sMethodName ) {
    // The meter is taken from the analyzers profiler and keyed by DupCodePreAnalyzer's class and
    // the given method name.
    return Profiler.getProfiler( "Analyzers Profiler" ).getMeter( DupCodePreAnalyzer.class, sMethodName ); //$NON-NLS-1$
  }

  private String getSequentialMeterId() {
    // Produces the analyzer name followed by ".process", and all rules share this one meter.
    return MessageFormat.format( "{0}.process", getAnalyzerInfo().getName() ); //$NON-NLS-1$
  }

  ////////////////////////////////////////////
  // iterator running the enabled rules of one pre-analyzer result

  private final class SequentialProcessingIterator extends SingleItemProcessingIterator<IDupCodeRule, IResult> {

    /**
     * Filled lazily by initProviders on the first processed rule, then reused for every later rule
     * of the same result.
     */
    private ITokenProvider _tokenProvider = null;
    private ITestableInputProvider _inputProvider = null;
    private final IPreAnalyzerResult _preAnalyzerResult;
    private final IResultsServiceContext _context;
    private final IProgressMonitor _monitor;

    private SequentialProcessingIterator( IPreAnalyzerResult preResult,
                                          IResultsServiceContext context,
                                          IProgressMonitor monitor ) {
      // Walks only the enabled rules of one pre-analyzer result, one rule per processItem call.
      super( preResult.getEnabledRules().iterator() );
      _preAnalyzerResult = preResult;
      _context = context;
      _monitor = monitor;
    }

    @Override
    protected List<IResult> processItem( IDupCodeRule rule ) {
      // After cancellation each remaining rule yields null, and no further progress units are
      // taken.
      if( _monitor.isCanceled() ) {
        return null;
      }
      initProviders();

      // If the result has no token or input provider, every rule of this result yields null
      // without running.
      if( _tokenProvider == null || _inputProvider == null ) {
        return null;
      }

      // Takes this rule's 100-unit slice of the shared monitor started in attachAnalyzer.
      IProgressMonitor ruleProgress = _monitor.subTask( 100 );

      PerformanceMeter analyzerMeter = getProfileMeter( getSequentialMeterId() );
      // Per-rule meter whose name includes the rule id, started and stopped together with the
      // shared analyzer meter.
      PerformanceMeter meter = DupCodeProfiler.getMeter( getClass(), "DupCodeAnalyzer.run[" + rule.getId() + ']' ); //$NON-NLS-1$
      analyzerMeter.start();
      meter.start();

      try {
        Logger.getLogger().debug( "Start running rule " + rule.getId() ); //$NON-NLS-1$

        IDupCodeViolation[] aViolations = runDupCodeRule( ruleProgress, _context, _tokenProvider, _inputProvider, rule );

        Logger.getLogger().debug( "Done running rule " + rule.getId() ); //$NON-NLS-1$

        // Exposes the filtered violation array as a fixed-size list of results.
        return Arrays.asList( (IResult[])aViolations );
      } catch( InterruptedException ie ) {
        return null;
      } finally {
        // Both meters are stopped and the rule's progress ended on every exit path, including
        // interruption.
        analyzerMeter.stop();
        meter.stop();

        ruleProgress.endTask();
      }
    }

    /**
     * Synchronized so that concurrent first calls fetch the providers only once.
     */
    private synchronized void initProviders() {
      // Only the token provider is checked, so once it is set, later calls return without asking
      // again for either provider.
      if( _tokenProvider != null ) {
        return;
      }
      _tokenProvider = _preAnalyzerResult.getTokenProvider();
      _inputProvider = _preAnalyzerResult.getInputProvider();
    }
  }

  private final static class DupCodeAnalyzerInfo
                             extends AbstractAnalyzerInfo {

    DupCodeAnalyzerInfo( String sAnalyzerId )
    {
      // The version string is fixed, while the name comes from the messages class.
      super( sAnalyzerId, Messages.ANALYZER_NAME, "1.0" ); //$NON-NLS-1$
    }

    @Override
    public String getShortName() {
      return Messages.ANALYZER_SHORT_NAME;
    }

    protected IBundleInfo getBundleInfo()
    {
      // Bundle information is resolved for this class through the global services provider.
      return ServiceUtil.getServicesProvider().getBundleInfo( getClass() );
    }
  }

  /**
   * Shared zero-length result for rules without implementations, so no new array is created for
   * them.
   */
  private final static DupCodeError[] EMPTY_DUP_CODE_ERROR = new DupCodeError[0];
}
