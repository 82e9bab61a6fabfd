/*
 * Attaches source-control data (revision, revision time, comment, repository and branch) to
 * analysis results as string attributes on their location owners. process() takes one of two
 * paths: scope results get per-file data through processScopeResults, while other attributed
 * results get location-level data through processResultLocations. In full-detail mode each
 * violation then also gets revision time and comment through processViolation. An
 * ILocationsManager held by the context caches data per location, so repeated locations are not
 * recomputed. adapt() reads the stored attributes back into an ISourceControlAttributes object.
 */
package com.ellelia.xtest.results.sourcecontrol;

import com.ellelia.xtest.common.IntRange;
import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.UObject;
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
import com.ellelia.xtest.results.locations.IAttributedLocationOwner;
import com.ellelia.xtest.results.locations.ResultLocationOwner;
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
 * SourceControl result post processor.
 * 
 * @see ISourceControlProcessorExtension
 */
@SuppressWarnings("nls")
public class SourceControlProcessor extends AbstractResultPostProcessor{

  /**
   * Optional hook set through setExtension; computeSourceControlAttributes consults it only to
   * find the line range of method- and class-scoped violations.
   */
  private ISourceControlProcessorExtension _extension = null;
  
  // data keys
  final public static String ENABLED_KEY = "report.scontrol";
  /**
   * Read only when ENABLED_KEY is absent from the preferences; the newer key always wins.
   */
  final public static String ENABLED_KEY_OLD = "report.sourcecontrol";
  /**
   * With this value, process() stores only location-level data (revision, repository, branch) and
   * skips the per-violation time and comment.
   */
  final public static String MINIMAL_DETAILS = "min";
  final public static String FULL_DETAILS = "full";
  /**
   * isShowDetailsFlagOn does not treat this value as on, so it disables the processor just as any
   * other unrecognised value does.
   */
  final public static String DISABLED_VALUE = "off";
  /**
   * Context-local marker set after the missing-service problem is reported, so isEnabled reports
   * it at most once per service context.
   */
  private static final String SOURCECONTROL_INFO_PRINTED_KEY = "sourcecontrol.info.printed.key";
 
  public String getName() {
    return Messages.SOURCE_CONTROL_PROCESSOR_NAME;
  }

  /**
   * Scope results and violations both qualify here, since each is an IAttributedResult.
   */
  @Override
  protected boolean isPostProcessRequired(IResult result_){
    // This processor supports violations as well as scope results.
    return (result_ instanceof IAttributedResult);
  }
  
  /**
   * Shares isEnabled with process(), so a missing or disabled SCM service also reports its problem
   * from here.
   */
  @Override
  protected boolean verifyProcessor(IParasoftServiceContext ctx_){
    return isEnabled(ctx_);
  }

  /**
   * Returns the same list it was given; all results are changed in place by adding attributes to
   * their location owners.
   */
  @Override
  protected List<IResult> process(List<IResult> data_, IResultsServiceContext ctx_){
    
    // When disabled, the results pass through untouched.
    if( !isEnabled(ctx_) ) {
      return data_;
    }
    
    // The mode is read once and used on both paths, so the whole batch is handled in one mode.
    final boolean bMinimalDetails = isShowMinimalDetailsFlagOn(ctx_);
    
    // Check scope results.
    // In case that there are results without files for scope, scm info isn't computed at all.
    IResult first = UCollection.getFirstElement(data_);
    // Only the first element decides the path, so a batch is treated as wholly scope results or
    // wholly not. A null first element fails the instanceof test and takes the violation path.
    if( first instanceof IScopeResult ) { 
      // Scope computation.
      processScopeResults(data_, ctx_, bMinimalDetails);
      return data_;
    }
    
    // Collect (compute) SCM data for violations.
    processResultLocations(data_, ctx_);
    
    // Full mode adds revTime and revComm after the location pass has already set rev, repository
    // and branch; processViolation's rev then replaces the earlier one.
    if( !bMinimalDetails ) {

      for( IResult result : data_ ) {
        if( result instanceof IViolation ) {
          IViolation violation = (IViolation)result;
          processViolation(violation, ctx_);
        }
      }
    }
    return data_;
  }


  /**
   * Returns the attributes of the SCM system, connected to the given result.
   * 
   * @param result_ specified attributed result
   * 
   * @return attributes of the SCM system
   */
  public ISourceControlAttributes adapt(IAttributedResult result_){
    final IAttributedLocationOwner locationOwner = ResultLocationUtil.adaptToLocationOwner(result_);
    return adapt(locationOwner);
  }

  /**
   * Returns the attributes of the SCM system, connected to the given location owner.
   * 
   * @param locationOwner_ specified location owner
   * 
   * @return attributes of the SCM system
   */
  public ISourceControlAttributes adapt(IAttributedLocationOwner locationOwner_){
    // Reverses setSourceControlAttributes: it rebuilds attributes from the string values "rev",
    // "revTime", "revComm", "repPath", "repDesc" and "branch". A location owner with no "rev"
    // yields null.
    final PerformanceMeter meter = getProfileMeter("adapt");
    meter.start();
    try{
      final String sRevision = locationOwner_.getAttribute("rev");
      if (sRevision == null) {
        return null;
      }
      
      final String sTime = locationOwner_.getAttribute("revTime");
      // A missing revTime becomes 0; a non-numeric one makes Long.parseLong throw
      // NumberFormatException, and the meter is still stopped by the finally block.
      final long time = sTime != null ? Long.parseLong(sTime) : 0;
      String sComment = locationOwner_.getAttribute("revComm");
      // A missing comment becomes "" except for the "unknown.revision" revision, which keeps a
      // null comment.
      if(sComment == null && !"unknown.revision".equals(sRevision)){
        sComment = "";
      }
      final String sRepositoryPath = locationOwner_.getAttribute("repPath");
      final String sRepositoryDesc = locationOwner_.getAttribute("repDesc");
      final String sBranchName = locationOwner_.getAttribute("branch");
      
      // Repository data is used only when both the path and the description are present and the
      // description parses. Otherwise the three-argument constructor is used, dropping the branch
      // as well.
      if( sRepositoryPath != null && sRepositoryDesc != null ) {
        RepositoryDescription repositoryDesc = ResultSourceControlUtil.fromPropertiesString(sRepositoryDesc);
        if( repositoryDesc != null ) {
          return new SourceControlAttributes(sRevision, time, sComment, repositoryDesc, sRepositoryPath, sBranchName);
        }
      }
      
      return new SourceControlAttributes(sRevision, time, sComment);
      
    }finally{
      meter.stop();
    }
  }
  
  /**
   * Replaces any previously set extension; passing null turns off range-based method and class
   * computation.
   */
  public void setExtension(ISourceControlProcessorExtension extension_){
    _extension = extension_;
  }
  
  /**
   * Checks if showing <b>additional connection data</b> flag is present in input project context.
   * 
   * @return true if flag is on, otherwise false.
   */
  public static boolean isShowDetailsFlagOn(IParasoftServiceContext ctx_) {
    // Example: report.scontrol unset and report.sourcecontrol="full" gives true; "off" or "no"
    // gives false.
    String sValue = ctx_.getPreferences().getProperty(ENABLED_KEY);
    if(sValue == null) {
      sValue = ctx_.getPreferences().getProperty(ENABLED_KEY_OLD);
    }
    if(sValue != null) {
      // Boolean.valueOf accepts "true" in any letter case, so "TRUE" also turns the flag on.
      if(MINIMAL_DETAILS.equals(sValue) || FULL_DETAILS.equals(sValue) || Boolean.valueOf(sValue)){

        // Flag is on: min, full or true.
        return true;
      }
    }
    return false;
  }

  /**
   * Needs one file per scope result, because files and computed attributes are matched to results
   * by list index.
   */
  private static void processScopeResults(List<IResult> scopeResults_, IParasoftServiceContext ctx_, boolean bMinimalDetails_) {

    final ILocationsManager locationsManager = LocationUtil.getLocationsManager(ctx_);
    // Convert to files. Processor works only for files!
    final List<File> files = toFiles(scopeResults_);
    // toFiles drops results without a file, so a shorter list means some result has none; the
    // whole batch is then skipped rather than risk matching attributes to the wrong result.
    if( files.size() != scopeResults_.size() ) {
      Logger.getLogger().warn("SourceControlProcessor: cannot process IScopeResults without files.");
      return;
    }
    // Compute info.
    final List<SourceControlAttributes> attrs = ViolationSourceControlUtil.getFilesInfo(files, ctx_, bMinimalDetails_);
    // Same guard for the returned attributes: index i must refer to the same file in both lists.
    if( files.size() != attrs.size() ) {
      Logger.getLogger().warn("SourceControlProcessor: invalid attributes count!.");
      return;
    }
    // Set attributes.
    for( int i = 0; i < attrs.size(); i++ ) {
      // Find resultOwner.
      final IAttributedLocationOwner locationOwner = ResultLocationUtil.adaptToLocationOwner((IAttributedResult)scopeResults_.get(i));
      final ILocationAttributes locAttrs = ResultLocationUtil.getLocationAttributes(locationOwner);
      if( locAttrs != null ) {
        final SourceControlAttributes scAttrs = attrs.get(i);
        locationsManager.addLocation(locAttrs, scAttrs);
        // The data is stored in the manager first, so later violations at this location reuse it
        // in processResultLocations instead of recomputing it.
        setSourceControlAttributes(locationOwner, scAttrs, null);      
        addBranchName(ctx_, scAttrs);
      }
    }
  }

  /**
   * Null attributes or a blank branch name add nothing.
   */
  private static void addBranchName(IParasoftServiceContext ctx_, ILocationSourceControlAttributes locSCAttrs_) {
    if(locSCAttrs_ == null) {
      return;
    }
    final String sBranchName = locSCAttrs_.getBranchName();
    // Trimming makes a name of only spaces count as blank.
    if(sBranchName != null && sBranchName.trim().length() > 0) {
      // Collect branches for reporting to scope tab.
      VariablesResolverUtil.collectValue(ctx_, "branches.in.scope.context.data", sBranchName);
    }
  }
  
  /**
   * Runs in two phases: first it sorts each location into cached (assigned at once) or uncached
   * (keyed by file or directory), then it computes minimal data in bulk and assigns it.
   */
  private static void processResultLocations(
      List<IResult> results_, 
      IParasoftServiceContext ctx_) 
  {
    final ILocationsManager locationsManager = LocationUtil.getLocationsManager(ctx_);
    // Collect locations for which there should be computed scm info.
    final Set<File> filesToProcess = new HashSet<File>();
    // Files and directories are computed differently: files in per-directory batches, and
    // directories one at a time through getDirInfo.
    final Set<File> dirsToProcess = new HashSet<File>();
    final List<IAttributedLocationOwner> locToProcess = new ArrayList<IAttributedLocationOwner>();
    for( IResult result : results_ ) {
      // A result can have several location owners, and each is handled on its own.
      final List<IAttributedLocationOwner> locOwners = ResultLocationUtil.collectLocationOwners((IAttributedResult)result);
      for( IAttributedLocationOwner owner : locOwners ) {
        final ILocationAttributes locAttrs = ResultLocationUtil.getLocationAttributes(owner);
        if( locAttrs == null ) {
          continue;
        }
        // If there is scm info for location - assign it to attribute owner.
        if( locationsManager.hasLocation(locAttrs) ) {
          // A cache hit copies the stored location data straight to the owner without contacting
          // source control.
          ILocationSourceControlAttributes locSCAttrs = locationsManager.getLocationSCAttrs(locAttrs);
          setSourceControlAttributes(owner, locSCAttrs, null);
        }else {
          // A location with no file is skipped entirely. One whose path is neither a file nor a
          // directory is still queued, but no data is computed for it, so the lookup at the end
          // finds nothing.
          final File file = getFile(owner);
          if( file != null ) {
            if( file.isFile() ) {
              filesToProcess.add(file);
            }else if( file.isDirectory() ) {
              dirsToProcess.add(file);
            }
            // Don't process location directly. It will be processed by processing file.
            locToProcess.add(owner);
          }
        }
      }
    }
    // Nothing was uncached, so every owner has already been served from the manager.
    if( filesToProcess.isEmpty() && dirsToProcess.isEmpty() ) {
      return;
    }
    
    // Compute min scm data for files.
    final Map<File, SourceControlAttributes> attrsMap = new HashMap<File, SourceControlAttributes>();
    // Example: /p/A.java, /p/B.java and /q/C.java form the groups [A, B] and [C], so getFilesInfo
    // is called twice.
    final GroupByDirIterator it = new GroupByDirIterator(filesToProcess);
    // Compute min info, grouped by directory.
    for( List<File> files : IteratorUtil.singletonIterable(it) ) {
      // The true argument asks for minimal data; revision time and comment come later from
      // processViolation in full mode.
      final List<SourceControlAttributes> attrs = ViolationSourceControlUtil.getFilesInfo(files, ctx_, true);
      // A size mismatch drops only this directory's group; the other groups still fill attrsMap.
      if( files.size() != attrs.size() ) {
        Logger.getLogger().warn("SourceControlProcessor: invalid attributes count!.");
        continue;
      }
      for( int i = 0; i < files.size(); i++ ) {
        attrsMap.put(files.get(i), attrs.get(i));
      }
    }
    // Compute data for directories.
    for( File dir : dirsToProcess ) {
      // Each directory gets its own query, with no batching.
      final SourceControlAttributes attr = ViolationSourceControlUtil.getDirInfo(dir, ctx_);
      attrsMap.put(dir, attr);
    }
    
    // Associate values and store under location manager.
    for( IAttributedLocationOwner owner : locToProcess ) {
      // Looks the file up again so that owners sharing a file share one computed attributes
      // object.
      final File file = getFile(owner);
      if( file != null ) {
        final SourceControlAttributes locSCAttrs = attrsMap.get(file);
        // Owners whose file got no attributes are left unchanged and are not cached.
        if( locSCAttrs != null ) {
          final ILocationAttributes locAttrs = ResultLocationUtil.getLocationAttributes(owner);
          // Reached only if the attributes went missing after phase one, which found them
          // non-null.
          if(locAttrs == null){
            Logger.getLogger().error("Failed to get location attributes");
            continue;
          }
          locationsManager.addLocation(locAttrs, locSCAttrs);
          // Put scm info to attributes.
          setSourceControlAttributes(owner, locSCAttrs, null);
        }
      }
    }
  }

  
  /**
   * Computes full revision data for the violation's scope and writes only the revision fields
   * (rev, revTime, revComm).
   */
  private void processViolation(IViolation violation_, IParasoftServiceContext ctx_) {
    IAttributedLocationOwner locationOwner = ResultLocationUtil.adaptToLocationOwner(violation_);
    SourceControlAttributes scAttrs = computeSourceControlAttributes(locationOwner, ctx_);
    setSourceControlAttributes(locationOwner, null, scAttrs);
  }

  /**
   * If source control processor is enabled and source control is disabled - informs about it with logger warning and error marker. 
   */
  private static boolean isEnabled(IParasoftServiceContext ctx_) {
    // The SCM service is looked up only when the preference flag is on, so a disabled flag never
    // triggers a problem report.
    boolean bEnabled = isShowDetailsFlagOn(ctx_);
    if(bEnabled){
      IScmService scmService = ServiceUtil.getService(IScmService.class, ctx_);
      // A missing service and a disabled service both turn the processor off, and both produce a
      // message from getProblemMessage.
      if(scmService == null || !scmService.isEnabled()){
        // The check-then-set on context data makes the warning and setup problem appear once per
        // context, not once per batch.
        boolean bInfoPrinted = ServiceContextLocalData.getBooleanContextData(ctx_, SOURCECONTROL_INFO_PRINTED_KEY);
        if(!bInfoPrinted){
          reportSCProblem(ctx_, scmService);
          ServiceContextLocalData.addContextData(ctx_, SOURCECONTROL_INFO_PRINTED_KEY, Boolean.TRUE);
        }
        return false;
      }
    }
    return bEnabled;
  }

  /**
   * Records the problem both as a setup problem, wrapped in an AuthorshipComputerException with no
   * cause, and as a logger warning.
   */
  private static void reportSCProblem(IParasoftServiceContext ctx_, IScmService scmService_) {
    String sProblemMessage = getProblemMessage(scmService_);
    // An empty message comes from an available, enabled service, so there is nothing to report.
    if(UString.isEmptyTrimmed(sProblemMessage)) {
      return;
    }
    final AuthorshipComputerException exception = new AuthorshipComputerException(sProblemMessage, null);
    SetupProblemsUtil.reportSourceControlProblem(exception, ctx_);
    Logger.getLogger().warn(sProblemMessage);
  }

  /**
   * Checks for a missing service before checking whether it is enabled, so the service is never
   * asked about when it is null.
   */
  private static String getProblemMessage(IScmService scmService_) {
    if(scmService_ == null){
      return Messages.SOURCE_CONTROL_SERVICE_UNAVAILABLE;
    }
    if(!scmService_.isEnabled()){
      return Messages.SOURCE_CONTROL_SERVICE_DISABLED;
    }
    return "";
  }

  /**
   * Checks if showing <b>minimal details</b> flag is present in input ctx_.
   * 
   * @param ctx_ ctx_ with flags
   * @return true if minimal details flag is on, otherwise false.
   */
  private static boolean isShowMinimalDetailsFlagOn(IParasoftServiceContext ctx_){
    // Uses the same key fallback as isShowDetailsFlagOn, so both methods read one effective value.
    String sValue = ctx_.getPreferences().getProperty(ENABLED_KEY);
    if(sValue == null) {
      sValue = ctx_.getPreferences().getProperty(ENABLED_KEY_OLD);
    }
    // Only the exact value "min" counts; "full" and "true" both mean full detail.
    return MINIMAL_DETAILS.equals(sValue);
  }
  
  
  
  /**
   * Selects the computation by the violation's rule scope. Method and class scopes use a line
   * range when the extension supplies one, file and line scopes use the location alone, and
   * project and namespace scopes get no data.
   */
  @SuppressWarnings({"boxing", "unused"})
  private SourceControlAttributes computeSourceControlAttributes(
      IAttributedLocationOwner locationOwner_, 
      IParasoftServiceContext ctx_) 
  {
    // Owners that are not violation results default to line scope.
    final RuleScope scope = getScope(locationOwner_);
    switch( scope ) {
      // Without an extension or a range, these cases break out of the switch and fall back to the
      // location-only computation at the end.
      case method:
      case clazz:
        if( _extension != null ) {
          final IntRange intRange = getScopeLinesRange(locationOwner_, scope);
          if( intRange != null ) {
            // Compute scope scm info.
            return ViolationSourceControlUtil.getViolationInfo(locationOwner_, intRange, ctx_);
          }
        }
        break;
      // The same call as the line-scope fallback below; the scope only decides whether a range is
      // used.
      case file:
        // Compute scm file info. In this way, start and end lines are not needed.
        return ViolationSourceControlUtil.getViolationInfo(locationOwner_, ctx_);
      // Returns the shared EMPTY instance instead of querying source control.
      case project:
      case namespace:
        return SourceControlAttributes.EMPTY;
      default : break;
    }
    // Compute line scm info for the given violation.
    return ViolationSourceControlUtil.getViolationInfo(locationOwner_, ctx_);
  }

  /**
   * Scope comes from the rule of the violation behind a ResultLocationOwner; all other owners are
   * treated as line-scoped.
   */
  private static RuleScope getScope(IAttributedLocationOwner locationOwner_) {
    if( locationOwner_ instanceof ResultLocationOwner ) {
      final IAttributedResult result = ((ResultLocationOwner)locationOwner_).getProcessedResult(); 
      if( result instanceof IViolation ) {
        final IViolation violation = (IViolation)result;
        return ViolationRuleUtil.getRuleScope(violation);
      }
    }
    return RuleScope.line;
  }

  /**
   * Returns null when there is no extension, when the owner is not a ResultLocationOwner, or when
   * its result is not a violation; the caller then falls back.
   */
  private IntRange getScopeLinesRange(IAttributedLocationOwner locationOwner_, RuleScope scope_) {
    if( locationOwner_ instanceof ResultLocationOwner ) {
      final IAttributedResult result = ((ResultLocationOwner)locationOwner_).getProcessedResult(); 
      if( _extension != null && (result instanceof IViolation)) {
        return _extension.getScopeLinesRange((IViolation)result, scope_);
      }
    }
    return null;
  }
  
  /**
   * Writes attributes in the form adapt() reads. Each call site passes exactly one of the two
   * arguments: location data from the cache or bulk pass, or full revision data for a violation.
   */
  private static void setSourceControlAttributes(
      IAttributedLocationOwner locationOwner_, 
      ILocationSourceControlAttributes locSCAttrs_,
      ISourceControlAttributes scAttrs_) 
  {
    // repDesc and repPath are written together, and only when both the description and the path
    // exist, matching adapt(), which needs both.
    if(locSCAttrs_ != null) {
      RepositoryDescription repDesc = locSCAttrs_.getRepositoryDescription();
      if(repDesc != null){
        final String sRepositoryDescription = ResultSourceControlUtil.toPropertiesString(repDesc);
        final String sRepositoryPath = locSCAttrs_.getRepositoryPath();
        if(sRepositoryPath != null){
          locationOwner_.addAttribute("repDesc", sRepositoryDescription);
          locationOwner_.addAttribute("repPath", sRepositoryPath);
        }
      }
      // Written unconditionally, so a location without a revision name passes null on to
      // addAttribute.
      locationOwner_.addAttribute("rev", locSCAttrs_.getRevisionName());
      
      String sBranchName = locSCAttrs_.getBranchName();
      if(sBranchName != null){
        locationOwner_.addAttribute("branch", sBranchName);        
      }
    }
    // Overwrites any "rev" set above, so the revision computed for the violation wins.
    if(scAttrs_ != null){
      locationOwner_.addAttribute("rev", scAttrs_.getRevisionName());
      locationOwner_.addAttribute("revTime", Long.toString(scAttrs_.getRevisionDate()));
      if(scAttrs_.getComment() != null){
        locationOwner_.addAttribute("revComm", scAttrs_.getComment());
      }
    }
  }

  /**
   * Skips results without a file instead of adding null, so the result can be shorter than the
   * input.
   */
  private static List<File> toFiles(List<IResult> results_) {
    final List<File> files = new ArrayList<File>();
    for( IResult result : results_ ) {
      final ITestableInput input = ResultLocationUtil.getTestableInput(result);
      final File file = TestableInputUtil.getFile(input);
      if( file != null ) {
        files.add(file);
      }
    }
    return files;
  }

  /**
   * Returns whatever TestableInputUtil yields for the owner's input; callers treat null as "no
   * file".
   */
  private static File getFile(IAttributedLocationOwner locOwner_) {
    ITestableInput input = locOwner_.getTestableInput();
    return TestableInputUtil.getFile(input);
  }
  
  //////////////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////////////
  
  private static class GroupByDirIterator extends GroupingIterator<File>{

    /**
     * The set is copied into a sorted list, so consecutive files with the same parent directory
     * form one group.
     */
    GroupByDirIterator(Set<File> files_) {
      super(sort(files_).iterator());
    }

    /**
     * A file joins the group when its parent directory equals that of the group's first file;
     * UObject.equals also matches two null parents.
     */
    @Override
    protected boolean isAccepted(List<File> group_, File file_) {
      return UObject.equals(file_.getParentFile(), group_.get(0).getParentFile());
    }
    
    /**
     * Files are sorted by path with File's natural ordering, without changing the caller's set.
     */
    private static List<File> sort(Set<File> files_) {
      final List<File> result = new ArrayList<File>(files_);
      Collections.sort(result);
      return result;
    }
    
  }
  
}
