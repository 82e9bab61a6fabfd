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
 * IResult post-processor that puts {@code auth} attribute to each IViolation and IExecutionResult result.
 * This processor requires {@link IAuthorshipService} service to be available. Otherwise it
 * fails to verify itself.
 */
public class AuthorshipProcessor extends AbstractResultPostProcessor{

  //**************************************************************************
  //public section
  //**************************************************************************

  /** processor ID */
  public static final String PROCESSOR_ID                       = "authorship";

  /**
   * @return Returns name of this processor.
   * @see com.ellelia.xtest.results.api.IResultPostProcessor#getName()
   */
  @Override
  public String getName(){
    return Messages.AUTHORSHIP_PROCESSOR_NAME;
  }


  //**************************************************************************
  //private section
  //**************************************************************************

  private static final String AUTHORSHIP_INFO_PRINTED_KEY       = "authorship.info.printed.key"; //$NON-NLS-1$

  /**
   * Shared by all processor instances and threads; set lazily and cleared only through the
   * synchronized methods getReassignMarker and resetReassigner.
   */
  private static IReassignMarker _reassigner = null;


  /**
   * Returns true if result has to be post-processed. This implementation
   * returns true if a result is one of the following: IViolation or IExecutionResult
   */
  @Override
  protected boolean isPostProcessRequired( IResult result ){
    if( result instanceof IViolation ){
      return true;
    }
    else
    if( result instanceof IExecutionResult ){
      return true;
    }
    else{
      return false;
    }
  }


  /**
   * Returns true if all resources required by this processor are available.
   * If the authorship service is not available, this method returns false.
   *
   * @param context the service context
   * @return true if this processor can be run
   */
  @Override
  protected boolean verifyProcessor( IParasoftServiceContext context ){
    final IConsole console = ConsoleServiceUtil.getConsoleSafe( context );
    IAuthorshipService service = ServiceUtil.<IAuthorshipService>getService( IAuthorshipService.class, context );
    if( service == null ){
      // The flag lives in the service context, so the missing-service notice is printed and logged
      // once per context, not once per verification.
      boolean bInfoPrinted = ServiceContextLocalData.getBooleanContextData( context, AUTHORSHIP_INFO_PRINTED_KEY );
      if( !bInfoPrinted ) {
        console.writeln( Messages.AUTHORSHIP_NOT_AVAILABLE );
        Logger.getLogger().warn("IAuthorshipService is not available in AuthorshipProcessor.");
        ServiceContextLocalData.addContextData( context, AUTHORSHIP_INFO_PRINTED_KEY, Boolean.TRUE );
      }
      // Without the service the processor fails verification, so the results it would handle get
      // no "auth" attribute from it.
      return false;
    }
    return true;
  }


  /**
   * Post-processes each violation sets the author attribute to the appropriate value.
   *
   *
   * @see com.ellelia.xtest.results.internal.AbstractResultPostProcessor#process(List, IResultsServiceContext)
   */
  @Override
  protected List<IResult> process( List<IResult> source,  IResultsServiceContext context ){
    // Results of any other type pass through untouched, and the same list instance is returned
    // rather than a copy.
    for( IResult result : source ){
      if( result instanceof IViolation ) {
        process( (IViolation)result, context );
      }
      else if( result instanceof IExecutionResult ) {
        process( (IExecutionResult)result, context );
      }
    }
    return source;
  }


  /*
   * Sets the author attribute of the violation and reassigns it if needed.
   */
  public static void process( IViolation result, IParasoftServiceContext context ){
    // The attribute is set before reassignment, since the reassign marker works on the violation
    // after its author has been computed.
    String sAuthor = computeAuthor( result, context );
    result.addAttribute( "auth", sAuthor ); //$NON-NLS-1$
    reassign( result, context );
  }


  /*
   * Sets the author attribute of the execution result.
   */
  private static void process( IExecutionResult execResult, IParasoftServiceContext context ){
    String sAuthor = computeAuthor( execResult, context );
    execResult.addAttribute( "auth", sAuthor ); //$NON-NLS-1$
  }


  private static String computeAuthor( IExecutionResult execResult, IParasoftServiceContext context ){
    ITestArtifact artifact = execResult.getTest();
    // An author declared by the test itself wins; a null, empty or blank value falls through to
    // the source-location lookup.
    String sTestAuthor = artifact.getAuthor();
    if(UString.isNonEmptyTrimmed( sTestAuthor ) ){
      return sTestAuthor;
    }

    ITestLocation location = artifact.getTestLocation();
    if( location == null ){
      return AuthorsPreferencesUtil.getUnknownAuthorName();
    }
    ITestableInput input = location.getInput();
    ISourceRange sourceRange = location.getSourceRange();
    // Test results have no rule scope, so null is passed and the lookup uses the whole source
    // range, or the whole file when there is no range.
    sTestAuthor = computeAuthor( input, null, sourceRange, context );
    return UString.isNonEmptyTrimmed( sTestAuthor )
           ? sTestAuthor
           : AuthorsPreferencesUtil.getUnknownAuthorName();
  }


  /**
   * Computes author of the violation.
   * The violation can provide its own author.
   * If the violation does not provide author, then the violation location information is used
   * to obtain information on file and line and to find author.
   * If location information is not available, then the unknown author name is used.
   *
   * @param violation the violation
   * @param context the service context
   * @return name of the author
   */
  public static String computeAuthor( IViolation violation, IParasoftServiceContext context ){
    // A legacy violation may supply its own author; only a null answer falls back to the location
    // lookup, so an empty string is returned unchanged.
    if((violation instanceof ILegacyViolation )) {
      String sAuthor = ((ILegacyViolation)violation).computeAuthor();
      if( sAuthor != null ){
        return sAuthor;
      }
    }

    IResultLocation location = violation.getResultLocation();
    if( location == null ){
      return AuthorsPreferencesUtil.getUnknownAuthorName();
    }
    ITestableInput input = location.getTestableInput();
    // The rule scope picks the granularity of the lookup, such as line, method, class or file.
    RuleScope scope = ViolationRuleUtil.getRuleScope( violation );

    ISourceRange sourceRange = location.getSourceRange();
    String sAuthor = computeAuthor( input, scope, sourceRange, context );
    return UString.isNonEmptyTrimmed( sAuthor )
           ? sAuthor
           : AuthorsPreferencesUtil.getUnknownAuthorName();
  }


  /*
   * Computes author according to preferences requirements
   */
  @SuppressWarnings("fallthrough")
  private static String computeAuthor( ITestableInput input, RuleScope scope, ISourceRange sourceRange,
                                       IParasoftServiceContext context ){

    IAuthorshipService service = ServiceUtil.<IAuthorshipService>getService(IAuthorshipService.class, context );
    if( service == null ){
      return AuthorsPreferencesUtil.getUnknownAuthorName();
    }

    IAuthorshipComputer[] aEnabledComputers = service.getEnabledAuthorshipComputers();
    // No enabled computers means authorship is turned off, so every result gets the unknown-author
    // name without querying the service.
    if( aEnabledComputers == null || aEnabledComputers.length <= 0 ){
      return AuthorsPreferencesUtil.getUnknownAuthorName();
    }

    if( scope == null ){
      // if no scope, either function source range or whole file
      if( sourceRange == null ){
        return service.lastAuthor( input );
      }
      else{
        return service.topAuthor( input, sourceRange.getStartLine(), sourceRange.getEndLine() );
      }
    }

    // Method and class scopes without a source range fall through to the last author of the file.
    switch( scope ){
      case method:
      case clazz:
        int iStartLine = (sourceRange == null) ? 0 : sourceRange.getStartLine();
        int iEndLine = (sourceRange == null) ? 0 : sourceRange.getEndLine();
        // A multi-line range takes the top author over lines start to end, for example 10 to 40; a
        // range of one line, such as 12 to 12, falls through to the per-line lookup below.
        if( iStartLine < iEndLine ){
          return service.topAuthor( input, iStartLine, iEndLine );
        }

        // if method or class range does not span several lines
      case line:
        if( sourceRange == null ){
          return service.lastAuthor( input );
        }
        else{
          return service.lastAuthor( input, sourceRange.getStartLine() );
        }
      case namespace:
      case project:
        // Namespace and project scopes have no single file to inspect, so the service's default
        // author is used.
        return service.getDefaultAuthor();

      case file:
        return service.lastAuthor( input );
      default:
        if( sourceRange == null ){
          return service.lastAuthor( input );
        }
        else{
          return service.lastAuthor( input, sourceRange.getStartLine() );
        }
    }
  }


  /**
   * Reassigns the author of the violation if its author is marked to be reassigned,
   * and counts the performed reassignments.
   */
  public static void reassign( IViolation result, IParasoftServiceContext context ){
    IReassignMarker reassigner = getReassignMarker();
    String sChangedAuthor = reassigner.reassign( result, context );

    // A null return means nothing was reassigned; only actual reassignments are counted for the
    // progress message.
    if( sChangedAuthor != null ) {
      ServiceContextLocalData.incrementIntData( context, REASSIGNMENTS_COUNT_KEY );
    }
  }


  @Override
  protected ResultsProgressCountFormatter getCountFormatter( IParasoftServiceContext context ){
    return new PostProcessorCountFormatter(){
      @Override
      protected String getMessage( String baseTickInfo, int violations ){

        // Reads the running total stored per context by reassign, so the progress text reports
        // reassignments made so far next to the violation count.
        int totalReassignedCount = ServiceContextLocalData.getIntContextData( context,
                                                                              REASSIGNMENTS_COUNT_KEY );
        return NLS.getFormatted( Messages.REASSIGN_PROCESSOR_FORMAT_IN_PROGRESS,
                                 Integer.valueOf( totalReassignedCount ), Integer.valueOf( violations ) );
      }
    };
  }

  /*
   * Returns progress display hints.
   */
  protected ProgressDisplayHints getProgressHints(){
    // Every severity is shown at NORMAL level in the progress display.
    ProgressDisplayHints progressHints = super.getProgressDisplayHints();
    progressHints.setAllSeverities( MessageSeverity.NORMAL );

    return progressHints;
  }


  private static final String REASSIGNMENTS_COUNT_KEY = "reassignments.count.key";//$NON-NLS-1$


  /**
   * Resets the reassigner instance.
   */
  public static synchronized void resetReassigner(){
    _reassigner = null;
  }


  /*
   * Returns lazily-initialized reassigner instance
   */
  private static synchronized IReassignMarker getReassignMarker(){
    // Prefers a registered IReassignMarker service and falls back to the default ReassignMarker
    // when none is registered.
    if( _reassigner == null ){
      _reassigner = ServiceUtil.<IReassignMarker>getService( IReassignMarker.class );
      if( _reassigner == null ){
        _reassigner = new ReassignMarker();
      }
    }
    return _reassigner;
  }


  /**
   * Returns IAuthoshipAttributes if result contains authorship attributes, otherwise
   * it returns null.
   *
   *
   * @see IAuthorshipAttributes
   */
  @Override
  public IAuthorshipAttributes adapt( IAttributedResult result ){
    PerformanceMeter meter = getProfileMeter( "adapt" ); //$NON-NLS-1$
    meter.start();
    try {
      String sAuthor = result.getAttribute( "auth" ); //$NON-NLS-1$
      // A blank author counts as absent, so the result does not adapt and null is returned.
      if( sAuthor != null && sAuthor.trim().length() > 0 ){
        return new AuthorshipAttributes( sAuthor );
      }
      else{
        return null;
      }
    }
    finally{
      // The meter is stopped in finally so timing ends even when the cast to String throws.
      meter.stop();
    }
  }

}
