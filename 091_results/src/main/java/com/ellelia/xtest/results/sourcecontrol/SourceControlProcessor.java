/*
 * Attaches source-control details (revision, time, comment, repository, branch) to results as
 * string attributes on their location owners, and adapt reads them back as
 * ISourceControlAttributes. process first checks the preference and the SCM service. Scope results
 * are resolved file by file in one batch. For other results, each location owner is first looked
 * up in the shared locations manager; unknown files are queried per parent directory, directories
 * one by one, and the answers are stored back in the manager. Unless the preference is "min", each
 * violation also gets revision time and comment, chosen by its rule scope and optionally narrowed
 * by the extension's line range.
 */
package com.ellelia.xtest.results.sourcecontrol;

import com.ellelia.xtest.common.IntRange;
import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.api.IAttributedEntity;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.iterators.GroupingIterator;
import com.ellelia.xtest.common.iterators.IteratorUtil;
import com.ellelia.xtest.common.locations.ILocationAttributes;
import com.ellelia.xtest.common.locations.ILocationSourceControlAttributes;
import com.ellelia.xtest.common.locations.ILocationsManager;
import com.ellelia.xtest.common.locations.LocationUtil;
import com.ellelia.xtest.common.problems.SetupProblemsUtil;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.variables.VariablesResolverUtil;
import com.ellelia.xtest.configuration.api.rules.RuleScope;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.attributes.ISourceControlAttributes;
import com.ellelia.xtest.results.internal.AbstractResultPostProcessor;
import com.ellelia.xtest.results.locations.ILocationOwner;
import com.ellelia.xtest.results.locations.ResultLocationUtil;
import com.ellelia.xtest.results.rules.ViolationRuleUtil;
import com.ellelia.xtest.scontrol.api.IScmService;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scope.api.IScopeResult;
import com.ellelia.xtest.scope.api.authorship.AuthorshipComputerException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adds SourceControl attributes to given results.
 */
public class SourceControlProcessor extends AbstractResultPostProcessor {

  /**
   * Optional hook, set through setExtension. When it is null, method and class scope violations
   * use the same line-based lookup as other scopes.
   */
  private ISourceControlProcessorExtension _extension = null;

  /**
   * The new key wins whenever it is present; the old key is read only when the new one is absent.
   * The value "min" enables repository and revision data only, while "full" or "true" also enables
   * per-violation time and comment.
   */
  public static final String ENABLED_KEY = "report.scontrol";
  public static final String ENABLED_KEY_OLD = "report.sourcecontrol";
  public static final String MINIMAL_DETAILS = "min";
  public static final String FULL_DETAILS = "full";
  public static final String DISABLED_VALUE = "off";

  /**
   * Context-local flag that limits the missing or disabled service report to once per context,
   * while isEnabled keeps returning false on every call.
   */
  private static final String SOURCECONTROL_INFO_PRINTED_KEY = "sourcecontrol.info.printed.key";

  @Override
  public String getName() {
    return Messages.SOURCE_CONTROL_PROCESSOR_NAME;
  }

  @Override
  protected boolean isPostProcessRequired( IResult result_i ) {
    return ResultLocationUtil.isAdaptableToLocationOwner( result_i );
  }

  @Override
  protected boolean verifyProcessor( IParasoftServiceContext context_i ) {
    return isEnabled( context_i );
  }

  @Override
  protected List<IResult> process( List<IResult> results_i, IResultsServiceContext context_i ) {
    // Also reports a missing or disabled SCM service the first time it is seen in this context.
    if( !isEnabled( context_i ) ) {
      return results_i;
    }

    boolean bMinimalDetails = isShowMinimalDetailsFlagOn( context_i );
    // The kind of the first result decides the path for the whole list, so a list of scope results
    // is never mixed into the location path below.
    IResult first = UCollection.getFirstElement( results_i );
    if( first instanceof IScopeResult ) {
      processScopeResults( results_i, context_i, bMinimalDetails );
      return results_i;
    }
    // Fills revision, repository and branch from the shared locations manager. In minimal mode
    // nothing more is added.
    processResultLocations( results_i, context_i );

    // Full mode: each violation also gets revision time and comment. Its "rev" attribute is
    // written again from the per-violation lookup.
    if( !bMinimalDetails ) {
      for( IResult result : results_i ) {
        if( result instanceof IViolation ) {
          processViolation( (IViolation)result, context_i );
        }
      }
      return results_i;
    }

    return results_i;
  }

  @Override
  public ISourceControlAttributes adapt( IAttributedResult result_i ) {
    PerformanceMeter meter = getProfileMeter( "adapt" );
    meter.start();
    try {
      final ILocationOwner locOwner = ResultLocationUtil.adaptToLocationOwner( result_i );
      if( locOwner == null ) {
        return null;
      }
      String sRevision = locOwner.getAttribute( "rev" );
      // No "rev" attribute means this processor never attached data to the owner, so there is
      // nothing to adapt.
      if( sRevision == null ) {
        return null;
      }
      String sTime = locOwner.getAttribute( "revTime" );
      // A missing time becomes 0. A non-numeric value makes Long.parseLong throw
      // NumberFormatException.
      long time = (sTime != null) ? Long.parseLong( sTime ) : 0;
      String sComment = locOwner.getAttribute( "revComm" );
      // A missing comment becomes empty, except for "unknown.revision", where it stays null.
      if( sComment == null && !"unknown.revision".equals( sRevision ) ) {
        sComment = "";
      }

      String sRepositoryPath = locOwner.getAttribute( "repPath" );
      String sRepositoryDesc = locOwner.getAttribute( "repDesc" );
      String sBranchName = locOwner.getAttribute( "branch" );
      // The repository-aware form needs both path and description and a description that parses.
      // Otherwise the three-argument form is used and the branch is dropped.
      if( sRepositoryPath != null && sRepositoryDesc != null ) {
        RepositoryDescription repositoryDesc = ResultSourceControlUtil.fromPropertiesString( sRepositoryDesc );
        if( repositoryDesc != null ) {
          return new SourceControlAttributes( sRevision, time, sComment, repositoryDesc, sRepositoryPath,
            sBranchName );
        }
      }
      return new SourceControlAttributes( sRevision, time, sComment );
    }
    finally {
      meter.stop();
    }
  }

  public void setExtension( ISourceControlProcessorExtension extension_i ) {
    _extension = extension_i;
  }

  /**
   * Example: "min", "full" and "TRUE" (Boolean.valueOf ignores case) give true. "off", any other
   * text, or both keys absent give false.
   */
  public static boolean isShowDetailsFlagOn( IParasoftServiceContext context_i ) {
    String sValue = context_i.getPreferences().getProperty( ENABLED_KEY );
    if( sValue == null ) {
      sValue = context_i.getPreferences().getProperty( ENABLED_KEY_OLD );
    }
    if( sValue != null ) {
      return MINIMAL_DETAILS.equals( sValue ) || FULL_DETAILS.equals( sValue ) || Boolean.valueOf( sValue );
    }
    return false;
  }

  /**
   * Works by index alignment between results, files and attributes. toFiles drops results with no
   * file, so one such result makes the sizes differ and the whole list is skipped.
   */
  private static void processScopeResults(
    List<IResult> results_i, IParasoftServiceContext context_i, boolean bMinimalDetails_i ) {
    ILocationsManager locationsManager = LocationUtil.getLocationsManager( context_i );
    List<File> files = toFiles( results_i );
    if( files.size() != results_i.size() ) {
      Logger.getLogger().warn( "SourceControlProcessor: cannot process IScopeResults without files." );
      return;
    }
    List<SourceControlAttributes> attrs =
      ViolationSourceControlUtil.getFilesInfo( files, context_i, bMinimalDetails_i );
    if( files.size() != attrs.size() ) {
      Logger.getLogger().warn( "SourceControlProcessor: invalid attributes count!." );
      return;
    }
    for( int i = 0; i < attrs.size(); ++i ) {
      // The cast throws ClassCastException for a result that is not an IAttributedResult.
      ILocationOwner locOwner = ResultLocationUtil.adaptToLocationOwner( (IAttributedResult)results_i.get( i ) );
      if( locOwner == null ) {
        continue;
      }
      ILocationAttributes locAttrs = ResultLocationUtil.getLocationAttributes( locOwner, context_i );
      if( locAttrs != null ) {
        SourceControlAttributes scAttrs = attrs.get( i );
        // Stored in the manager so that later location passes find this location and skip a new
        // lookup.
        locationsManager.addLocation( locAttrs, scAttrs );
        setSourceControlAttributes( locOwner, scAttrs, null );
        // Collects non-blank branch names into a shared variable for the run.
        addBranchName( context_i, scAttrs );
      }
    }
  }

  private static void addBranchName( IParasoftServiceContext context_i, ILocationSourceControlAttributes locSCAttrs_i ) {
    if( locSCAttrs_i == null ) {
      return;
    }

    String sBranchName = locSCAttrs_i.getBranchName();
    // Null or whitespace-only branch names are not collected.
    if( sBranchName != null && sBranchName.trim().length() > 0 ) {
      VariablesResolverUtil.collectValue( context_i, "branches.in.scope.context.data", sBranchName );
    }
  }

  /**
   * Runs in two passes. The first pass serves cached locations and gathers unknown files and
   * directories. The second pass queries those in batches and then writes the results back to the
   * owners and the manager.
   */
  private static void processResultLocations(
    List<IResult> results_i, IParasoftServiceContext context_i ) {
    ILocationsManager locationsManager = LocationUtil.getLocationsManager( context_i );
    Set<File> filesToProcess = new HashSet<File>();
    Set<File> dirsToProcess = new HashSet<File>();
    List<ILocationOwner> locToProcess = new ArrayList<ILocationOwner>();
    for( IResult result : results_i ) {
      List<ILocationOwner> locOwners =
        ResultLocationUtil.collectLocationOwners( (IAttributedResult)result );
      for( ILocationOwner owner : locOwners ) {
        ILocationAttributes locAttrs = ResultLocationUtil.getLocationAttributes( owner, context_i );
        if( locAttrs == null ) {
          continue;
        }
        // Cache hit: only repository, revision and branch are copied, with no revision time or
        // comment.
        if( locationsManager.hasLocation( locAttrs ) ) {
          ILocationSourceControlAttributes locSCAttrs = locationsManager.getLocationSCAttrs( locAttrs );
          setSourceControlAttributes( owner, locSCAttrs, null );
        }
        else {
          // A path that is neither a regular file nor a directory is still queued, but it gets no
          // map entry, so the second pass skips it.
          File file = getFile( owner );
          if( file != null ) {
            if( file.isFile() ) {
              filesToProcess.add( file );
            }
            else if( file.isDirectory() ) {
              dirsToProcess.add( file );
            }
            locToProcess.add( owner );
          }
        }
      }
    }

    // Every location was cached or had no file, so no SCM query is needed.
    if( filesToProcess.isEmpty() && dirsToProcess.isEmpty() ) {
      return;
    }

    Map<File, SourceControlAttributes> attrsMap = new HashMap<File, SourceControlAttributes>();
    // Sorting by path puts siblings next to each other. Example: /a/x, /b/y, /a/z sorts to /a/x,
    // /a/z, /b/y, which groups into [/a/x, /a/z] and [/b/y], giving one getFilesInfo call per
    // directory.
    GroupByDirIterator it = new GroupByDirIterator( filesToProcess );
    for( List<File> files : IteratorUtil.singletonIterable( it ) ) {
      // Always asks for minimal details here, whatever the preference; per-violation details come
      // later from processViolation.
      List<SourceControlAttributes> attrs = ViolationSourceControlUtil.getFilesInfo( files, context_i, true );
      // A count mismatch drops only this directory group. Its owners find no map entry and stay
      // without attributes.
      if( files.size() != attrs.size() ) {
        Logger.getLogger().warn( "SourceControlProcessor: invalid attributes count!." );
        continue;
      }
      for( int i = 0; i < files.size(); ++i ) {
        attrsMap.put( files.get( i ), attrs.get( i ) );
      }
    }
    for( File dir : dirsToProcess ) {
      // Directories are not batched; each is queried on its own.
      SourceControlAttributes attr = ViolationSourceControlUtil.getDirInfo( dir, context_i );
      attrsMap.put( dir, attr );
    }
    // Several owners can point to the same file; they share one map entry, keyed by File equality.
    for( ILocationOwner owner : locToProcess ) {
      File file = getFile( owner );
      if( file == null ) {
        continue;
      }
      SourceControlAttributes locSCAttrs = attrsMap.get( file );
      if( locSCAttrs != null ) {
        // Looked up again because the first pass kept only the owner. A null here is logged and
        // the owner is skipped.
        ILocationAttributes locAttrs = ResultLocationUtil.getLocationAttributes( owner, context_i );
        if( locAttrs == null ) {
          Logger.getLogger().error( "Failed to get location attributes" );
          continue;
        }
        locationsManager.addLocation( locAttrs, locSCAttrs );
        setSourceControlAttributes( owner, locSCAttrs, null );
      }
    }
  }

  /**
   * Passes only the per-violation attributes, so "rev", "revTime" and "revComm" are written, while
   * repository and branch stay as the location pass set them.
   */
  private void processViolation( IViolation violation_i, IParasoftServiceContext context_i ) {
    final ILocationOwner locOwner = ResultLocationUtil.adaptToLocationOwner( violation_i );
    if( locOwner == null ) {
      return;
    }
    final SourceControlAttributes scAttrs = computeSourceControlAttributes( locOwner, context_i );
    setSourceControlAttributes( locOwner, null, scAttrs );
  }

  private static boolean isEnabled( IParasoftServiceContext context_i ) {
    boolean bEnabled = isShowDetailsFlagOn( context_i );
    if( bEnabled ) {
      IScmService scmService = ServiceUtil.getService( IScmService.class, context_i );
      if( scmService == null || !scmService.isEnabled() ) {
        // Returns false on every call while the service is missing or disabled, but the problem is
        // reported only on the first call.
        boolean bInfoPrinted = ServiceContextLocalData.getBooleanContextData(
          context_i, SOURCECONTROL_INFO_PRINTED_KEY );
        if( !bInfoPrinted ) {
          reportSCProblem( context_i, scmService );
          ServiceContextLocalData.addContextData( context_i, SOURCECONTROL_INFO_PRINTED_KEY, Boolean.TRUE );
        }
        return false;
      }
    }
    return bEnabled;
  }

  private static void reportSCProblem( IParasoftServiceContext context_i, IScmService scmService_i ) {
    String sProblemMessage = getProblemMessage( scmService_i );
    // The message is empty only for a present and enabled service. isEnabled never calls this
    // method in that case, so this guard only matters for other callers.
    if( UString.isEmptyTrimmed( sProblemMessage ) ) {
      return;
    }
    // Wraps the message in an exception because SetupProblemsUtil reports source-control problems
    // as exceptions.
    AuthorshipComputerException exception = new AuthorshipComputerException( sProblemMessage, null );
    SetupProblemsUtil.reportSourceControlProblem( exception, context_i );
    Logger.getLogger().warn( sProblemMessage );
  }

  private static String getProblemMessage( IScmService scmService_i ) {
    if( scmService_i == null ) {
      return Messages.SOURCE_CONTROL_SERVICE_UNAVAILABLE;
    }
    else if( !scmService_i.isEnabled() ) {
      return Messages.SOURCE_CONTROL_SERVICE_DISABLED;
    }
    else {
      return "";
    }
  }

  /**
   * Only the exact value "min" counts. "full" or "true" enable the full-detail path in process.
   */
  private static boolean isShowMinimalDetailsFlagOn( IParasoftServiceContext context_i ) {
    String sValue = context_i.getPreferences().getProperty( ENABLED_KEY );
    if( sValue == null ) {
      sValue = context_i.getPreferences().getProperty( ENABLED_KEY_OLD );
    }
    return MINIMAL_DETAILS.equals( sValue );
  }

  private SourceControlAttributes computeSourceControlAttributes(
    final ILocationOwner locationOwner_i, final IParasoftServiceContext context_i ) {
    // The rule scope decides how much code the revision lookup covers.
    RuleScope scope = getScope( locationOwner_i );
    switch( scope ) {
      case method:
      case clazz:
        if( _extension != null ) {
          IntRange intRange = getScopeLinesRange( locationOwner_i, scope );
          if( intRange != null ) {
            return ViolationSourceControlUtil.getViolationInfo( locationOwner_i, intRange, context_i );
          }
          // else - fall back to default based on violation line
        }
        // Method or class scope without an extension, or with no range from it, falls through to
        // the line-based lookup below.
        break;
      case file:
        return ViolationSourceControlUtil.getViolationInfo( locationOwner_i, context_i );
      case namespace:
      case project:
        // Namespace and project scopes are not tied to one place in a file, so they get the shared
        // empty attributes.
        return SourceControlAttributes.EMPTY;
      default:
        break;
    }
    final SourceControlAttributes scAttrs =
      ViolationSourceControlUtil.getViolationInfo( locationOwner_i, context_i );
    return scAttrs;
  }

  /**
   * Entities that are not violations are treated as line scope.
   */
  private static RuleScope getScope( final ILocationOwner locationOwner_i ) {
    IAttributedEntity entity = locationOwner_i.getProcessedEntity();
    if( entity instanceof IViolation ) {
      final IViolation violation = (IViolation)entity;
      return ViolationRuleUtil.getRuleScope( violation );
    }
    return RuleScope.line;
  }

  private IntRange getScopeLinesRange(
    final ILocationOwner locationOwner_i, final RuleScope scope_i ) {
    IAttributedEntity entity = locationOwner_i.getProcessedEntity();
    // The extension may also return null, which makes the caller fall back to the line-based
    // lookup.
    if( _extension != null && entity instanceof IViolation ) {
      final IViolation violation = (IViolation)entity;
      return _extension.getScopeLinesRange( violation, scope_i );
    }
    return null;
  }

  private static void setSourceControlAttributes( final ILocationOwner locOwner_i,
                                                  final ILocationSourceControlAttributes locSCAttrs_i,
                                                  final ISourceControlAttributes scAttrs_i ) {
    // Either argument may be null, and a caller normally passes only one. The repository pair is
    // written only when both description and path are present, which is the same pair adapt
    // requires before using them.
    if( locSCAttrs_i != null ) {
      RepositoryDescription repDesc = locSCAttrs_i.getRepositoryDescription();
      if( repDesc != null ) {
        String sRepositoryDescription = ResultSourceControlUtil.toPropertiesString( repDesc );
        String sRepositoryPath = locSCAttrs_i.getRepositoryPath();
        if( sRepositoryPath != null ) {
          locOwner_i.addAttribute( "repDesc", sRepositoryDescription );
          locOwner_i.addAttribute( "repPath", sRepositoryPath );
        }
      }
      locOwner_i.addAttribute( "rev", locSCAttrs_i.getRevisionName() );
      String sBranchName = locSCAttrs_i.getBranchName();
      if( sBranchName != null ) {
        locOwner_i.addAttribute( "branch", sBranchName );
      }
    }
    if( scAttrs_i != null ) {
      // Replaces any "rev" written earlier from the location cache with the per-violation
      // revision.
      locOwner_i.addAttribute( "rev", scAttrs_i.getRevisionName() );
      locOwner_i.addAttribute(
        "revTime", Long.toString( scAttrs_i.getRevisionDate() ) );
      // A null comment leaves "revComm" unset, so adapt later turns it into an empty string unless
      // the revision is "unknown.revision".
      if( scAttrs_i.getComment() != null ) {
        locOwner_i.addAttribute( "revComm", scAttrs_i.getComment() );
      }
    }
  }

  /**
   * Results with no file are skipped, so the returned list can be shorter than the input;
   * processScopeResults checks for this.
   */
  private static List<File> toFiles( List<IResult> results_i ) {
    List<File> files = new ArrayList<File>();
    for( IResult result : results_i ) {
      ITestableInput input = ResultLocationUtil.getTestableInput( result );
      File file = TestableInputUtil.getFile( input );
      if( file != null ) {
        files.add( file );
      }
    }
    return files;
  }

  private static File getFile( ILocationOwner locOwner_i ) {
    ITestableInput input = locOwner_i.getTestableInput();
    return TestableInputUtil.getFile( input );
  }

  /**
   * Groups files that share the parent directory of the group's first file. This works only
   * because the constructor sorts the files first.
   */
  private static class GroupByDirIterator extends GroupingIterator<File> {

    GroupByDirIterator( Set<File> files_i ) {
      super( sort( files_i ).iterator() );
    }

    @Override
    protected boolean isAccepted( List<File> group_i, File file_i ) {
      return UObject.equals( file_i.getParentFile(), group_i.get( 0 ).getParentFile() );
    }

    private static List<File> sort( Set<File> files_i ) {
      List<File> result = new ArrayList<File>( files_i );
      Collections.sort( result );
      return result;
    }
  }

}
