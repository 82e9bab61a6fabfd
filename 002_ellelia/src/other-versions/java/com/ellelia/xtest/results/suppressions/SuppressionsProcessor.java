/*
 * Runs as a result post-processor that marks violations as suppressed. For each violation it looks
 * up a matching suppression through SuppressionsUtil and stores it as attributes on the violation.
 * Each newly suppressed violation increments a counter in context-local data, and the progress
 * count formatter reads that counter. verifyProcessor turns the processor off when the test
 * configuration sets the ignore-suppressions flag or when no ISuppressionsService is found. In
 * either case it prints a notice only once per context, guarded by a second context-local key.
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

/**
 * Suppressions processor.
 * <p>
 * This processor marks violations that should be suppressed
 * by setting suppression attributes on them.
 */
public class SuppressionsProcessor extends AbstractResultPostProcessor implements IDiagnosableService {

  /**
   * Creates a new suppressions processor.
   */
  public SuppressionsProcessor() {
    super();
  }

  /** 
   * Returns the processor name.
   */
  public String getName() {
    return Messages.SUPPRESSIONS_PROCESSOR_NAME;
  }

  /**
   * @see com.ellelia.xtest.results.internal.AbstractResultPostProcessor#isPostProcessRequired(com.ellelia.xtest.results.api.IResult)
   */
  @Override
  protected boolean isPostProcessRequired( IResult result ) {
    // Non-violation results need no post-processing.
    return result instanceof IViolation;
  }

  /**
   * @see com.ellelia.xtest.results.internal.AbstractResultPostProcessor#verifyProcessor(com.ellelia.xtest.services.api.IParasoftServiceContext)
   */
  @Override
  protected boolean verifyProcessor( IParasoftServiceContext context ) {
    // The console is obtained up front because both refusal branches below may write to it.
    IConsole console = ConsoleServiceUtil.getConsoleSafe( context );
    if( context instanceof ITestConfigurationServiceContext &&
      isIgnoreSuppressions( (ITestConfigurationServiceContext)context ) ) {

      // Both refusal branches share this one flag. Whichever notice is printed first therefore
      // silences the other for the rest of this context.
      boolean bInfoPrinted = ServiceContextLocalData.getBooleanContextData( context, SUPPRESSIONS_INFO_PRINTED_KEY );
      if( !bInfoPrinted ) {
        console.writeln( Messages.IGNORING_SUPPRESSIONS );
        Logger.getLogger().info( "Ignoring supressions flag is enabled." );
        ServiceContextLocalData.addContextData( context,  SUPPRESSIONS_INFO_PRINTED_KEY, Boolean.TRUE );
      }
      return false;
    }
    
    // Even when suppressions are not ignored, the processor is turned off if no suppressions
    // service can be resolved for this context.
    ISuppressionsService suppressionsService = ServiceUtil.getService( ISuppressionsService.class, context );
    if( suppressionsService == null ) {
      boolean bInfoPrinted = ServiceContextLocalData.getBooleanContextData( context, SUPPRESSIONS_INFO_PRINTED_KEY );
      if( !bInfoPrinted ) {
        console.writeln( Messages.SUPPRESSIONS_SERVICE_UNAVAILABLE );
        Logger.getLogger().warn( "ISuppressionsService is not available." );
        ServiceContextLocalData.addContextData( context,  SUPPRESSIONS_INFO_PRINTED_KEY, Boolean.TRUE );
      }
      return false;
    }
    return true;
  }

  /**
   * Gets or creates suppression attributes object for an object that implements IAttributedResult interface.
   * @param result Result object
   * @return Suppression attributes object, or null if the result is not a violation
   */
  public ISuppressionAttributes adapt( IAttributedResult result ) {
    // Timing starts before the violation check, so calls that return null are measured too. The
    // finally block stops the meter on every exit path.
    PerformanceMeter meter = getProfileMeter( "adapt" );
    meter.start();
    try {
      if( !(result instanceof IViolation) ) {
        return null;
      }

      IViolation violation = (IViolation)result;
      return SuppressionsUtil.getSuppressionAttributes( violation );
    }
    finally {
      meter.stop();
    }
  }

  /**
   * @see com.ellelia.xtest.results.internal.AbstractResultPostProcessor#process(List, IResultsServiceContext)
   */
  @Override
  protected List<IResult> process( List<IResult> source, IResultsServiceContext context ) {
    // The ignore flag is read once per batch and applied to every violation in it.
    boolean bIgnoreSuppr = isIgnoreSuppressions( context );
    
    // The source list is returned with the same elements. Only the suppression attributes on its
    // violations change.
    for( IResult result : source ) {
      if( !(result instanceof IViolation) ) {
        continue;
      }

      IViolation violation = (IViolation)result;
      if( process( violation, context, bIgnoreSuppr ) ) {
        // The counter grows only when the private process reports a new suppression, so it is a
        // running total of violations suppressed in this context.
        ServiceContextLocalData.incrementIntData( context, SUPPRESSIONS_COUNT_KEY );
      }
    }
    return source;
  }

  /**
   * @see com.ellelia.xtest.results.internal.AbstractResultPostProcessor#getCountFormatter(com.ellelia.xtest.services.api.IParasoftServiceContext)
   */
  @Override
  protected ResultsProgressCountFormatter getCountFormatter( final IParasoftServiceContext context ) {
    return new PostProcessorCountFormatter() {
      @Override
      protected String getMessage( String baseTickInfo, int violations ) {
        // The total is read each time a message is built, so the progress text shows the count as
        // it stands at that moment.
        int totalSupressionCount = ServiceContextLocalData.getIntContextData( context, SUPPRESSIONS_COUNT_KEY );
        return NLS.getFormatted( Messages.SUPPRESSIONS_PROCESSOR_FORMAT_IN_PROGRESS, totalSupressionCount, violations );
      }
    };
  }

  /**
   * @see com.ellelia.xtest.results.internal.AbstractResultPostProcessor#getProgressDisplayHints()
   */
  @Override
  protected ProgressDisplayHints getProgressDisplayHints() {
    ProgressDisplayHints progressHints = super.getProgressDisplayHints();
    // Every severity in the progress display is set to NORMAL, replacing whatever the base class
    // set.
    progressHints.setAllSeverities( MessageSeverity.NORMAL );
    return progressHints;
  }

  /** 
   * @see com.ellelia.xtest.services.api.diagnostics.IDiagnosableService#getServiceSettings(com.ellelia.xtest.services.api.IParasoftServiceContext)
   */
  @Override
  public Properties getServiceSettings( IParasoftServiceContext context ) {
    return SuppressionsProcessorDiagnostics.getServiceSettings( context );
  }

  /** 
   * @see com.ellelia.xtest.services.api.diagnostics.IDiagnosableService#getDiagnosticInfo(com.ellelia.xtest.services.api.IParasoftServiceContext, com.ellelia.xtest.services.api.diagnostics.IDiagnosableService.VerbosityLevel)
   */
  @Override
  public String getDiagnosticInfo( IParasoftServiceContext context, VerbosityLevel level ) {
    // The verbosity level is not used, so every level yields the same report.
    return SuppressionsProcessorDiagnostics.getDiagnosticInfo( context );
  }

  /**
   * Returns whether suppressions should be ignored.
   * @return Whether suppressions should be ignored
   */
  public static boolean isIgnoreSuppressions( ITestConfigurationServiceContext context ) {
    // The result is false unless a property explicitly says true, which includes a null context or
    // a missing configuration.
    boolean bIgnoreSuppr = false;
    if( context != null ) {
      ITestConfiguration configuration = context.getTestConfiguration();
      if( configuration != null ) {
        Properties config = configuration.getProperties();
        String sIgnoreSuppr = config.getProperty( "ignore.suppressions" );
        if( sIgnoreSuppr == null ) {
          // The longer key is consulted only when "ignore.suppressions" is absent. For example,
          // "ignore.suppressions=false" together with the longer key set to "true" yields false.
          sIgnoreSuppr = config.getProperty( "com.ellelia.xtest.standards.api.ignore.suppressions" );
        }
        // Boolean.valueOf treats only "true", in any letter case, as true, and any other text as
        // false.
        bIgnoreSuppr = sIgnoreSuppr != null ? Boolean.valueOf( sIgnoreSuppr ) : false;
      }
    }
    return bIgnoreSuppr;
  }

  /**
   * Process violation suppressions indicating whether the violation should be suppressed.
   * @param violation Violation object
   * @param context Service context
   * @param bIgnore Whether suppressions should be ignored
   * @return True if the violation has just now been suppressed or false otherwise
   */
  private static boolean process( IViolation violation, IParasoftServiceContext context, boolean bIgnore ) {
    if( bIgnore ) {
      // ignore suppressions is enabled - clean up suppression attributes
      SuppressionsUtil.setAttributes( violation, (ISuppression)null );
      return false;
    }

    // A violation that is already suppressed returns false so that it is not counted a second
    // time.
    if( SuppressionsUtil.isSuppressed( violation ) ) {
      // suppressed attribute has already been set
      return false;
    }

    ISuppression suppression = SuppressionsUtil.getSuppression( violation, context );
    if( suppression != null ) {
      // The return value of setAttributes decides whether this violation adds to the suppression
      // count.
      return SuppressionsUtil.setAttributes( violation, suppression );
    }
    return false;
  }

  /**
   * This context-local key holds the running count of suppressed violations, shared between
   * process and the count formatter.
   */
  final private static String SUPPRESSIONS_COUNT_KEY = "supressions.count.key";

  /**
   * This context-local key marks that the once-per-context notice from verifyProcessor has already
   * been printed.
   */
  final private static String SUPPRESSIONS_INFO_PRINTED_KEY = "supressions.info.printed.key";
}
