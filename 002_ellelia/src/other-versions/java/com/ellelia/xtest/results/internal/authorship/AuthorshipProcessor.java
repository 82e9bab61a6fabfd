/*
 * Attaches an author name under the "auth" attribute to violations and test execution results. It
 * then passes each violation through a shared reassignment marker and counts the reassignments in
 * per-context data. The list-level process dispatches by result type: violations first try the
 * legacy author API, and execution results first use the test's declared author. Both fall back to
 * the private computeAuthor, which asks the authorship service for a top, last or default author
 * depending on the rule scope and source range. verifyProcessor refuses to run without the
 * authorship service, and the progress formatter reads the same reassignment counter.
 */
package com.ellelia.xtest.results.internal.authorship;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;
import com.ellelia.xtest.common.authors.AuthorsPreferencesUtil;
import com.ellelia.xtest.common.controller.progress.PostProcessorCountFormatter;
import com.ellelia.xtest.common.controller.progress.ResultsProgressCountFormatter;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.configuration.api.rules.RuleScope;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.attributes.IAuthorshipAttributes;
import com.ellelia.xtest.results.internal.AbstractResultPostProcessor;
import com.ellelia.xtest.results.reassignments.IReassignMarker;
import com.ellelia.xtest.results.reassignments.ReassignMarker;
import com.ellelia.xtest.results.rules.ViolationRuleUtil;
import com.ellelia.xtest.results.violations.ILegacyViolation;
import com.ellelia.xtest.scope.api.authorship.IAuthorshipComputer;
import com.ellelia.xtest.scope.api.authorship.IAuthorshipService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.testcases.api.IExecutionResult;
import com.ellelia.xtest.testcases.api.ITestArtifact;
import com.ellelia.xtest.testcases.api.ITestLocation;

import java.util.List;

/**
 * Post processor used to compute author for IViolations.
 */
public class AuthorshipProcessor extends AbstractResultPostProcessor
{

  /**
   * Post-processor ID.
   */
  public static final String PROCESSOR_ID = "authorship";

  /**
   * Context-local flag that keeps the "not available" notice from being written more than once per
   * service context.
   */
  private static final String AUTHORSHIP_INFO_PRINTED_KEY = "authorship.info.printed.key";

  /**
   * Context-local counter; reassign increments it and the progress formatter reads it.
   */
  private static final String REASSIGNMENTS_COUNT_KEY = "reassignments.count.key";

  /**
   * Created lazily by getReassignMarker and shared by every instance; it is only read or cleared
   * inside the synchronized static methods.
   */
  private static IReassignMarker _reassigner = null;

  public String getName()
  {
    return Messages.AUTHORSHIP_PROCESSOR_NAME;
  }

  @Override
  protected boolean isPostProcessRequired( IResult result )
  {
    // Only violations and execution results are reported as needing this processor; process skips
    // any other type.
    if( result instanceof IViolation ) {
      return true;
    }
    else if( result instanceof IExecutionResult ) {
      return true;
    }
    return false;
  }

  @Override
  protected boolean verifyProcessor( IParasoftServiceContext context )
  {
    IConsole console = ConsoleServiceUtil.getConsoleSafe( context );
    IAuthorshipService service = ServiceUtil.getService( IAuthorshipService.class, context );
    // Without the service the processor is disabled. The console and log notice is printed once,
    // and the flag stored in the context suppresses later repeats.
    if (service == null) {
      boolean bInfoPrinted = ServiceContextLocalData.getBooleanContextData( context, AUTHORSHIP_INFO_PRINTED_KEY );
      if (!bInfoPrinted) {
        console.writeln( Messages.AUTHORSHIP_NOT_AVAILABLE );
        Logger.getLogger().warn( "IAuthorshipService is not available in AuthorshipProcessor." ); //$NON-NLS-1$
        ServiceContextLocalData.addContextData( context, AUTHORSHIP_INFO_PRINTED_KEY, Boolean.TRUE );
      }
      return false;
    }
    return true;
  }

  @Override
  protected List<IResult> process( List<IResult> source, IResultsServiceContext context )
  {
    // Results are updated in place and the same list is returned unchanged in size and order.
    for( IResult result : source ) {
      if( result instanceof IViolation ) {
        process( (IViolation)result, context );
      }
      else if( result instanceof IExecutionResult ) {
        process( (IExecutionResult)result, context );
      }
    }
    return source;
  }

  /**
   * Resolve author for a violation.
   * @param violation
   */
  public static void process( IViolation violation, IParasoftServiceContext context )
  {
    // The public computeAuthor never returns null, so the "auth" attribute always gets a value
    // here.
    String sAuthor = computeAuthor( violation, context );
    violation.addAttribute( "auth", sAuthor ); //$NON-NLS-1$
    reassign( violation, context );
  }

  private static void process( IExecutionResult execResult, IParasoftServiceContext context )
  {
    String sAuthor = computeAuthor( execResult, context );
    execResult.addAttribute( "auth", sAuthor ); //$NON-NLS-1$
  }

  /**
   * Precedence is the test's own non-blank author, then a service lookup over the test's location,
   * then the unknown author name.
   */
  private static String computeAuthor( IExecutionResult execResult, IParasoftServiceContext context )
  {
    ITestArtifact artifact = execResult.getTest();
    String sTestAuthor = artifact.getAuthor();
    if( UString.isNonEmptyTrimmed( sTestAuthor ) ) {
      return sTestAuthor;
    }
    ITestLocation location = artifact.getTestLocation();
    if( location == null ) {
      return AuthorsPreferencesUtil.getUnknownAuthorName();
    }
    ITestableInput input = location.getInput();
    ISourceRange sourceRange = location.getSourceRange();
    // A null scope makes the service lookup use topAuthor over the range, or lastAuthor of the
    // whole input when the range is null.
    sTestAuthor = computeAuthor( input, null, sourceRange, context );
    return UString.isNonEmptyTrimmed( sTestAuthor ) ? sTestAuthor : AuthorsPreferencesUtil.getUnknownAuthorName();
  }

  /**
   * Compute author for a violation
   * @param violation
   */
  public static String computeAuthor( IViolation violation, IParasoftServiceContext context )
  {
    // A non-null legacy author is returned as is, even if blank, unlike the service result, which
    // must be non-blank to be used.
    if( violation instanceof ILegacyViolation ) {
      // try to compute author using legacy violation API
      String sAuthor = ((ILegacyViolation)violation).computeAuthor();
      if( sAuthor != null ) {
        return sAuthor;
      }
    }

    // Reached when the violation is not legacy or the legacy API returned null; the result
    // location is dereferenced without a null check, so it must be present.
    IResultLocation location = violation.getResultLocation();
    ITestableInput input = location.getTestableInput();
    RuleScope scope = ViolationRuleUtil.getRuleScope( violation );
    ISourceRange sourceRange = location.getSourceRange();
    String sAuthor = computeAuthor( input, scope, sourceRange, context );
    return UString.isNonEmptyTrimmed( sAuthor ) ? sAuthor : AuthorsPreferencesUtil.getUnknownAuthorName();
  }

  /**
   * Returns author of a specified element. If the authorship service or enabled authorship
   * computers are not available, returns the unknown author name.
   */
  private static String computeAuthor( ITestableInput input, RuleScope scope, ISourceRange sourceRange, IParasoftServiceContext context )
  {
    IAuthorshipService service = ServiceUtil.getService( IAuthorshipService.class, context );
    if( service == null ) {
      return AuthorsPreferencesUtil.getUnknownAuthorName();
    }

    IAuthorshipComputer[] aEnabledComputers = service.getEnabledAuthorshipComputers();
    if( aEnabledComputers == null || aEnabledComputers.length <= 0 ) {
      return AuthorsPreferencesUtil.getUnknownAuthorName();
    }

    // Without a rule scope there is no scope-based choice: any range gives the top author of its
    // lines, and no range gives the last author of the input.
    if( scope == null ) {
      if( sourceRange == null ) {
        return service.lastAuthor( input );
      }
      else {
        return service.topAuthor( input, sourceRange.getStartLine(), sourceRange.getEndLine() );
      }
    }
    else {
      switch( scope ) {
        // results with following violation rule scope will get author from a source range
        case method:
        case clazz:
          // A method or class scope without a source range falls through to the last author below.
          if( sourceRange == null ) {
            break;
          }
          int nStartLine = sourceRange.getStartLine();
          int nEndLine = sourceRange.getEndLine();
          // Only a multi-line range asks for the top author. For example, start 12 and end 12
          // fails this strict check and ends in lastAuthor(input, 12) below.
          if( nStartLine < nEndLine ) {
            return service.topAuthor( input, nStartLine, nEndLine );
          }
          break;
        // results with file rule scope will get the last author of the file
        case file:
          return service.lastAuthor( input );
        // results with following violation rule scope will get default author
        case namespace:
        case project:
          // Namespace and project scopes ignore both the input and the range.
          return service.getDefaultAuthor();
        default:
          break;
      }
    }
    // Reached by method or class scopes with no range or a one-line range, and by scopes not listed in the switch.
    if( sourceRange == null ) {
      return service.lastAuthor( input );
    }
    else {
      // Only the range's start line is passed; the end line is not used on this path.
      return service.lastAuthor( input, sourceRange.getStartLine() );
    }
  }

  public static void reassign( IViolation violation, IParasoftServiceContext context )
  {
    IReassignMarker reassigner = getReassignMarker();
    // A non-null return from the marker counts as one reassignment; null means the violation was
    // left as it was.
    String sChangedAuthor = reassigner.reassign( violation, context );
    if( sChangedAuthor != null ) {
      ServiceContextLocalData.incrementIntData( context, REASSIGNMENTS_COUNT_KEY );
    }
  }

  @Override
  protected ResultsProgressCountFormatter getCountFormatter( final IParasoftServiceContext context )
  {
    return new PostProcessorCountFormatter() {

      @Override
      protected String getMessage( String baseTickInfo, int violations )
      {
        // The counter is read each time a message is built, so it shows reassignments made so far
        // in this context.
        int totalReassignedCount = ServiceContextLocalData.getIntContextData( context, REASSIGNMENTS_COUNT_KEY );
        return NLS.getFormatted( Messages.REASSIGN_PROCESSOR_FORMAT_IN_PROGRESS, totalReassignedCount, violations );
      }

    };
  }

  protected ProgressDisplayHints getProgressHints()
  {
    ProgressDisplayHints progressHints = super.getProgressDisplayHints();
    // Takes the base hints and marks every severity as NORMAL before returning them.
    progressHints.setAllSeverities( MessageSeverity.NORMAL );
    return progressHints;
  }

  /**
   * Resets existing {@link IReassignMarker}.
   */
  public static synchronized void resetReassigner()
  {
    // The next getReassignMarker call repeats the service lookup and may return a different
    // marker.
    _reassigner = null;
  }

  /**
   * Returns an {@link IReassignMarker};
   * 
   * @return an instance of {@link IReassignMarker}, never {@code null}.
   */
  private static synchronized IReassignMarker getReassignMarker()
  {
    if( _reassigner == null ) {
      // The lookup takes no context; if no service is registered, the default ReassignMarker is
      // used from then on until the next reset.
      _reassigner = ServiceUtil.getService( IReassignMarker.class );
      if( _reassigner == null ) {
        _reassigner = new ReassignMarker();
      }
    }
    return _reassigner;
  }

  public IAuthorshipAttributes adapt( IAttributedResult result )
  {
    PerformanceMeter meter = getProfileMeter( "adapt" ); //$NON-NLS-1$
    meter.start();
    // The meter is stopped in finally, so the early null return is also measured.
    try {
      String sAuthor = result.getAttribute( "auth" ); //$NON-NLS-1$
      // A missing or whitespace-only author yields null instead of an attributes object.
      if( sAuthor == null || sAuthor.trim().length() <= 0 ) {
        return null;
      }
      return new AuthorshipAttributes( sAuthor );
    }
    finally {
      meter.stop();
    }
  }

}
