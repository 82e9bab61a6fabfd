/*
 * Post-processes result lists by attaching suppression attributes to violations, counting newly
 * suppressed ones in per-context data for the progress message. verifyProcessor declines when the
 * test configuration sets the ignore flag or no ISuppressionsService is registered, and prints a
 * console notice only once per context. process walks each violation: it clears through a null
 * suppression when suppressions are ignored, skips violations already suppressed, and otherwise
 * looks up and applies a suppression through SuppressionsUtil. adapt reads the attributes back,
 * and diagnostics are delegated to SuppressionsProcessorDiagnostics.
 */
package com.ellelia.xtest.results.suppressions;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;
import com.ellelia.xtest.common.controller.progress.PostProcessorCountFormatter;
import com.ellelia.xtest.common.controller.progress.ResultsProgressCountFormatter;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.attributes.ISuppressionAttributes;
import com.ellelia.xtest.results.api.suppressions.ISuppression;
import com.ellelia.xtest.results.api.suppressions.ISuppressionsService;
import com.ellelia.xtest.results.internal.AbstractResultPostProcessor;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;

import java.util.List;
import java.util.Properties;

public class SuppressionsProcessor extends AbstractResultPostProcessor implements IDiagnosableService
{
  /**
   * Per-context counter of violations that got a new suppression in process; read back by the
   * progress formatter.
   */
  private final static String SUPPRESSIONS_COUNT_KEY = "supressions.count.key";
  /**
   * One flag is shared by both notices, so at most one of the two messages is printed per context.
   */
  private final static String SUPPRESSIONS_INFO_PRINTED_KEY = "supressions.info.printed.key";

  /**
   * @return Processor name used to indicate which processor is working at the moment
   */
  @Override
  public String getName()
  {
    return Messages.SUPPRESSIONS_PROCESSOR_NAME;
  }
  
  @Override
  protected boolean isPostProcessRequired( IResult result )
  {
    // Only violations need suppression handling; other results pass through untouched.
    return result instanceof IViolation;
  }

  @Override
  protected boolean verifyProcessor( IParasoftServiceContext context )
  {
    IConsole console = ConsoleServiceUtil.getConsoleSafe( context );
    /* 1. check ignore suppression.
     * this flag is known only from ITestConfigurationServiceContext */
    if( (context instanceof ITestConfigurationServiceContext) && 
        isIgnoreSuppressions( (ITestConfigurationServiceContext)context ) ) {
      // Once the flag is set, later checks in the same context return false without printing
      // again.
      boolean bInfoPrinted = ServiceContextLocalData.getBooleanContextData(context, SUPPRESSIONS_INFO_PRINTED_KEY); 
      if ( !bInfoPrinted ) {
        console.writeln( Messages.IGNORING_SUPPRESSIONS );
        Logger.getLogger().info("Ignoring supressions flag is enabled.");
        ServiceContextLocalData.addContextData(context, SUPPRESSIONS_INFO_PRINTED_KEY, Boolean.TRUE); 
      }
      return false;
    }

    // 2. check suppression service
    ISuppressionsService suppressionsService = ServiceUtil.getService( ISuppressionsService.class, context );
    if ( suppressionsService == null ) {
      boolean bInfoPrinted = ServiceContextLocalData.getBooleanContextData(context, SUPPRESSIONS_INFO_PRINTED_KEY); 
      if ( !bInfoPrinted ) {
        console.writeln( Messages.SUPPRESSIONS_SERVICE_UNAVAILABLE);
        Logger.getLogger().warn("ISuppressionsService is not available.");
        ServiceContextLocalData.addContextData(context, SUPPRESSIONS_INFO_PRINTED_KEY, Boolean.TRUE); 
      }
      return false;
    }

    return true;
  }
  
  /**
   * @param result - result to get suppression attributes from
   * @return suppression attributes or <code>null</code> if suppression is unknown or absent
   */
  @Override
  public ISuppressionAttributes adapt( IAttributedResult result )
  {
    // The meter is stopped in finally, so the timing also ends on the early return or on an
    // exception.
    PerformanceMeter meter = getProfileMeter( "adapt" );
    meter.start();
    try {
      if( !(result instanceof IViolation) ) {
        return null;
      }
      IViolation violation = (IViolation) result;
      return SuppressionsUtil.getSuppressionAttributes( violation );
    } finally {
      meter.stop();
    }
  }
  
  @Override
  protected List<IResult> process( List<IResult> source, IResultsServiceContext context )
  {
    // The ignore flag is read once per batch rather than per violation.
    final boolean       bIgnoreSuppr = isIgnoreSuppressions( context );

    for( IResult result : source ) {
      if( result instanceof IViolation ) {
        final IViolation v = (IViolation) result;
        // Only violations that received a new suppression are counted, so ones already suppressed
        // are not counted twice across batches.
        if( process(v, context, bIgnoreSuppr) ) {
          ServiceContextLocalData.incrementIntData(context, SUPPRESSIONS_COUNT_KEY);
        }
      }
    }

    // The same list is returned; violations are changed in place, not replaced or removed.
    return source;
  }
  
  @Override
  protected ResultsProgressCountFormatter getCountFormatter( final IParasoftServiceContext context )
  {
    return new PostProcessorCountFormatter() {
      protected String getMessage( String baseTickInfo, int violations )
      {
        // The progress text combines the running suppression total for the context with the
        // violation count supplied by the formatter.
        int totalSupressionCount = ServiceContextLocalData.getIntContextData(context, SUPPRESSIONS_COUNT_KEY);
        return NLS.getFormatted( Messages.SUPPRESSIONS_PROCESSOR_FORMAT_IN_PROGRESS, 
                                 new Object[] { totalSupressionCount, violations }
                               );
      }
    };
  }

  /**
   * @see AbstractResultPostProcessor#getProgressDisplayHints()
   */
  @Override
  protected ProgressDisplayHints getProgressDisplayHints()
  {
    ProgressDisplayHints progressHints = super.getProgressDisplayHints();
    // Progress from this processor is shown at normal severity regardless of the defaults from the
    // base class.
    progressHints.setAllSeverities( MessageSeverity.NORMAL );

    return progressHints;
  }

  /**
   * @see IDiagnosableService#getServiceSettings(IParasoftServiceContext)
   */
  @Override
  public Properties getServiceSettings( IParasoftServiceContext context )
  {
    return SuppressionsProcessorDiagnostics.getServiceSettings(context);
  }

  /**
   * @return diagnostic information about the processor and registered suppressions services
   * @see IDiagnosableService#getDiagnosticInfo(IParasoftServiceContext, VerbosityLevel)
   */
  @Override
  public String getDiagnosticInfo( IParasoftServiceContext context, VerbosityLevel level )
  {
    // The same text is returned for every verbosity level.
    return SuppressionsProcessorDiagnostics.getDiagnosticInfo(context);
  }

  /**
   * @return <code>true</code> if find suppressions should be ignored
   */
  public static boolean isIgnoreSuppressions( ITestConfigurationServiceContext context )
  {
    // The short key takes precedence, and the long key is read only when the short one is absent.
    // Boolean.valueOf accepts only "true" in any case, so "yes" or "1" mean false; a null context
    // or configuration also means false.
    boolean bIgnoreSuppr = false;
    if( context != null ) {
      ITestConfiguration configuration = context.getTestConfiguration();
      if( configuration != null ) {
        Properties config = configuration.getProperties();
        String sIgnoreSuppr = config.getProperty( "ignore.suppressions" );
        if (sIgnoreSuppr == null){
          sIgnoreSuppr = config.getProperty( "com.ellelia.xtest.standards.api.ignore.suppressions" );
        }
        bIgnoreSuppr = sIgnoreSuppr == null ? false : Boolean.valueOf( sIgnoreSuppr ).booleanValue();
      }
    }
    return bIgnoreSuppr;
  }

  /**
   * Returns true only when a newly found suppression was applied and setAttributes reported
   * success.
   */
  private static boolean process( IViolation violation, IParasoftServiceContext context, boolean bIgnore )
  {
    // In ignore mode a null suppression is handed to setAttributes instead of looking one up, and
    // nothing is counted.
    if( bIgnore ) {
      SuppressionsUtil.setAttributes( violation, (ISuppression) null );
      return false;
    }
    // Already suppressed violations skip the lookup entirely.
    if( SuppressionsUtil.isSuppressed( violation ) ) {
      return false;
    }
    ISuppression suppression = SuppressionsUtil.getSuppression( violation, context );
    if( suppression != null ) {
      return SuppressionsUtil.setAttributes( violation, suppression );
    }
    return false;
  }
}
