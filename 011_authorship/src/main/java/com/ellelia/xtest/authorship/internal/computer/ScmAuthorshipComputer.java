/*
 * Answers authorship questions about project files from source control: which files are locally
 * modified, who last changed a line or file, when it changed, and which files changed by given
 * authors, within a date range or against a branch. Each public query first hands inputs accepted
 * by the remote-file computer to that delegate. Local files are resolved to a source control
 * through the shared SCM service and checked for controlled status before the repository is asked.
 * Batch queries group files by source control, fetch statuses and histories once per group, and
 * let a per-query acceptor decide each file. Files with no source control, status or history are
 * collected in the caller's unknown set.
 */
package com.ellelia.xtest.authorship.internal.computer;

import com.ellelia.xtest.authorship.computer.AbstractAuthorshipComputer;
import com.ellelia.xtest.authorship.util.AuthorshipUtil;
import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.collections.DefaultMap;
import com.ellelia.xtest.common.console.ConsoleUtil;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.preferences.GeneralPreferences;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.Difference;
import com.ellelia.xtest.scontrol.api.FileAnnotations;
import com.ellelia.xtest.scontrol.api.FilesStatuses;
import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.IFileStatus;
import com.ellelia.xtest.scontrol.api.IScmService;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.Change;
import com.ellelia.xtest.scontrol.api.extensions.ExplainedSourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.ISourceControl2;
import com.ellelia.xtest.scope.api.authorship.AuthorshipComputerException;
import com.ellelia.xtest.scope.api.authorship.IAuthorshipComputer;
import com.ellelia.xtest.scope.api.authorship.UnsupportedScopeOperationException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Any SourceControlException from a repository call is wrapped in an AuthorshipComputerException
 * that carries the input being processed, or the first file of the group in batch methods.
 */
public class ScmAuthorshipComputer extends AbstractAuthorshipComputer {

  /**
   * Handles every input its accept method returns true for; each public query and the grouping
   * step check it before any local source control lookup.
   */
  private final RemoteFileAuthorshipComputer _controlledAppFileComputer;
  /**
   * Can be null when no SCM service is registered; getSourceControl then returns null and
   * single-file queries throw the no-repositories exception.
   */
  private final IScmService _scmService;

  /**
   * Identifier returned by getKey.
   */
  public static final String COMPUTER_KEY = "scope.scontrol";

  /**
   * Prefix for log messages; the file name is appended.
   */
  private static final String FILE_NOT_CONTROLLED_MSG = "Cannot apply source control scope computer to not controlled file: "; //$NON-NLS-1$

  /**
   * Builds its own remote-file delegate from the same context.
   */
  public ScmAuthorshipComputer(IParasoftServiceContext context_) {
    this(context_, new RemoteFileAuthorshipComputer(context_));
  }

  public ScmAuthorshipComputer(
    IParasoftServiceContext context_,
    RemoteFileAuthorshipComputer computer_)
  {
    super(context_);
    _controlledAppFileComputer = computer_;
    // The service is looked up through _context, which the superclass constructor must set first.
    _scmService = ServiceUtil.getService(IScmService.class, _context);
    // Gives the delegate the same service instance so both computers use the same SCM state.
    _controlledAppFileComputer.setScmService(_scmService);
  }

  /**
   * Clears the SCM service caches when a service exists, and always clears the delegate's cache.
   */
  @Override
  public void resetCache() {
    if( _scmService != null ) {
      _scmService.resetCaches();
    }
    _controlledAppFileComputer.resetCache();
  }

  @Override
  public String getKey() {
    return COMPUTER_KEY;
  }

  public String getName() {
    return Messages.ScmScopeComputer_Name;
  }

  @Override
  public boolean isDefaultEnabled() {
    // Not enabled unless configured.
    return false;
  }

  public String getDescription() {
    return Messages.ScmScopeComputer_ToolTip;
  }

  /**
   * Returns the changed line numbers since date_; a file not under source control raises
   * UnsupportedScopeOperationException instead of returning an empty result.
   */
  @Override
  public int[] changedLines(ITestableInput ifile_,long date_)
    throws AuthorshipComputerException
  {
    if(_controlledAppFileComputer.accept(ifile_)){
      return _controlledAppFileComputer.changedLines(ifile_, date_);
    }
    File file = toFile(ifile_);
    ISourceControl sc = getSourceControl(ifile_);
    if( sc == null ) {
      throw createNoRepositoriesMatchedToProjectException(ifile_);
    }
    // The absolute path is what the util method uses to address the file in the repository.
    String sPath = file.getAbsolutePath();
    try {
      if(!sc.getStatus(file).isControlled()) {
        Logger.getLogger().warn(FILE_NOT_CONTROLLED_MSG + file.getName());
        throw new UnsupportedScopeOperationException();
      }
      // files not modified since the given date have no changed lines, so the SCM repository is not queried
      long lastModified = file.lastModified();
      // File.lastModified returns 0 for a missing file or on an I/O error, so such files skip the
      // shortcut and go to the repository; with date_ 1000 and a modification time of 900,
      // EMPTY_LINES is returned.
      if(lastModified > 0 && lastModified < date_) {
        return IAuthorshipComputer.EMPTY_LINES;
      }
      return ScmAuthorshipComputerUtil.changedLines(sc, sPath, date_);
    }
    catch(SourceControlException sce) {
      String sMsg = Messages.ScmAuthorshipComputer_ErrorWhileDeterminingChangedLines;
      throw new AuthorshipComputerException(sMsg,sce,ifile_);
    }
  }

  /**
   * Returns the local inputs to treat as modified: those with no source control, no status, an
   * uncontrolled status or a modified status. Files with a source control but no local File are
   * left out. The array passed in is sorted in place by path during grouping.
   */
  @Override
  public ITestableInput[] locallyModified(ITestableInput[] aAppFiles_,IProgressMonitor progress_)
    throws AuthorshipComputerException,InterruptedException
  {
    List<ITestableInput> modified = new ArrayList<ITestableInput>();
    List<ITestableInput> remote = new ArrayList<ITestableInput>();
    // The modified list doubles as the uncontrolled collection, so files with no matching source
    // control count as modified before any status query.
    Map<ISourceControl,List<ITestableInput>> map = createSourceControlsMap(aAppFiles_, modified, remote, null, progress_);
    for(Map.Entry<ISourceControl,List<ITestableInput>> entry : map.entrySet()) {
      ISourceControl sourceControl = entry.getKey();
      List<ITestableInput> files = entry.getValue();
      try {
        File[] aFiles = toFilesArray(files);
        // One status call per source control covers its whole group.
        FilesStatuses statuses = sourceControl.getStatus(aFiles, progress_);
        for (ITestableInput file : files) {
          IFileStatus status = statuses.getStatus(toFile(file));
          // A missing status is treated the same as an uncontrolled file, so the file is reported
          // as modified.
          if (status == null || !status.isControlled() || status.isModified()) {
            modified.add(file);
          }
        }
      }
      catch (SourceControlException sce) {
        // The exception is reported against the first file of the group, not the file that failed.
        ITestableInput appFile = files.get(0);
        String sMsg = Messages.ScmAuthorshipComputer_ErrorWhileDeterminingChangedLines;
        throw new AuthorshipComputerException(sMsg, sce, appFile);
      }
    }
    return modified.toArray(new ITestableInput[modified.size()]);
  }

  /**
   * Finds the author of one line through the repository. A directory yields an empty string. Other
   * exceptions from the annotation lookup are logged, and the result falls back to the last author
   * of the whole file.
   */
  @Override
  public String lastAuthor(ITestableInput ifile_,int line_)
    throws AuthorshipComputerException
  {
    if(_controlledAppFileComputer.accept(ifile_)){
      return _controlledAppFileComputer.lastAuthor(ifile_, line_);
    }
    File file = toFile(ifile_);
    if(file.isDirectory()) {
      return ""; //$NON-NLS-1$
    }
    ISourceControl sc = getSourceControl(ifile_);
    if( sc == null ) {
      throw createNoRepositoriesMatchedToProjectException(ifile_);
    }
    
    try {
      if(!sc.getStatus(file).isControlled()) {
        throw new UnsupportedScopeOperationException();
      }
      String sPath = file.getAbsolutePath();
      return ScmAuthorshipComputerUtil.getLastAuthor(sc, sPath, line_);
    }
    catch(SourceControlException sce) {
      String sMsg = Messages.ScmAuthorshipComputer_ErrorWhileDeterminingAuthorship;
      throw new AuthorshipComputerException(sMsg,sce,ifile_);
    }
    catch(Exception exc) {
      Logger.getLogger().warn(exc);
      return lastAuthor(ifile_);
    }
  }

  /**
   * Works like the single-line overload but over the range startLine_ to endLine_, and the range
   * bounds are passed unchanged to the util method.
   */
  @Override
  public String lastAuthor(ITestableInput ifile_,int startLine_,int endLine_)
    throws AuthorshipComputerException
  {
    if(_controlledAppFileComputer.accept(ifile_)){
      return _controlledAppFileComputer.lastAuthor(ifile_, startLine_, endLine_);
    }
    File file = toFile(ifile_);
    if(file.isDirectory()) {
      return ""; //$NON-NLS-1$
    }
    ISourceControl sc = getSourceControl(ifile_);
    if( sc == null ) {
      throw createNoRepositoriesMatchedToProjectException(ifile_);
    }
    
    try {
      if(!sc.getStatus(file).isControlled()) {
        // This exception is caught by the general handler below, so an uncontrolled file ends in
        // the whole-file last author fallback.
        throw new UnsupportedOperationException();
      }
      String sPath = file.getAbsolutePath();
      return ScmAuthorshipComputerUtil.getLastAuthor(sc,sPath, startLine_, endLine_);
    }
    catch(SourceControlException sce) {
      String sMsg = Messages.ScmAuthorshipComputer_ErrorWhileDeterminingAuthorship;
      throw new AuthorshipComputerException(sMsg,sce,ifile_);
    }
    catch(Exception exc) {
      Logger.getLogger().warn(exc);
      return lastAuthor(ifile_);
    }
  }

  /**
   * Whole-file last author with no fallback: an uncontrolled file raises
   * UnsupportedScopeOperationException, and repository errors are wrapped.
   */
  @Override
  public String lastAuthor(ITestableInput ifile_)
    throws AuthorshipComputerException
  {
    if(_controlledAppFileComputer.accept(ifile_)){
      return _controlledAppFileComputer.lastAuthor(ifile_);
    }
    File file = toFile(ifile_);
    if(file.isDirectory()) {
      return ""; //$NON-NLS-1$
    }
    ISourceControl sc = getSourceControl(ifile_);
    if( sc == null ) {
      throw createNoRepositoriesMatchedToProjectException(ifile_);
    }
    
    try {
      if(!sc.getStatus(file).isControlled()) {
        Logger.getLogger().debug(FILE_NOT_CONTROLLED_MSG + file.getName());
        throw new UnsupportedScopeOperationException();
      }
      return ScmAuthorshipComputerUtil.getLastAuthor(sc,file);
    }
    catch(SourceControlException sce) {
      String sMsg = Messages.ScmAuthorshipComputer_ErrorWhileDeterminingAuthorship;
      throw new AuthorshipComputerException(sMsg,sce,ifile_);
    }
  }

  /**
   * Finds the top author over a line range; the ranking is left to
   * ScmAuthorshipComputerUtil.getTopAuthor.
   */
  @Override
  public String topAuthor(ITestableInput ifile_,int startLine_,int endLine_)
    throws AuthorshipComputerException
  {
    if(_controlledAppFileComputer.accept(ifile_)){
      return _controlledAppFileComputer.topAuthor(ifile_, startLine_, endLine_);
    }
    File file = toFile(ifile_);
    ISourceControl sc = getSourceControl(ifile_);
    if( sc == null ) {
      throw createNoRepositoriesMatchedToProjectException(ifile_);
    }
    
    try {
      String sPath = file.getAbsolutePath();
      if(!sc.getStatus(file).isControlled()) {
        Logger.getLogger().warn(FILE_NOT_CONTROLLED_MSG + file.getName());
        // fall back to the last author of the whole file
        return lastAuthor(ifile_);
      }
      return ScmAuthorshipComputerUtil.getTopAuthor(sc, sPath, startLine_, endLine_);
    }
    catch(SourceControlException sce) {
      String sMsg = Messages.ScmAuthorshipComputer_ErrorWhileDeterminingAuthorship;
      throw new AuthorshipComputerException(sMsg,sce,ifile_);
    }
    catch(Exception exc) {
      Logger.getLogger().warn(exc);
      return lastAuthor(ifile_);
    }
  }

  /**
   * Returns the files whose latest revision author is in asAuthors_. Locally modified controlled
   * files are attributed to the configured user. Remote files are collected separately and
   * answered by the delegate, and its result is merged into the local one. Unresolvable files end
   * up in unknown_.
   */
  @Override
  public Set<ITestableInput> modifiedBy(
    Set<ITestableInput> filesToCheck_,
    Set<ITestableInput> unknown_,
    String[] asAuthors_,
    boolean bIgnoreCase_,
    IProgressMonitor progress_)
    throws AuthorshipComputerException,InterruptedException
  {
    final String[] asAuthors = asAuthors_;
    final boolean bIgnoreCase = bIgnoreCase_;

    IFileAcceptor acceptor = new IFileAcceptor() {

      @Override
      public boolean exclude(File file_){
        return false;
      }

      @Override
      public boolean acceptLocallyModified(File file_){
        // The user name is read from the general preferences for each file, so a locally modified
        // file counts as the current user's change.
        String sUserName = GeneralPreferences.get(_context).getUserName();
        return AuthorshipUtil.containsAuthor(asAuthors,sUserName,bIgnoreCase);
      }

      @Override
      public boolean accept(ISourceControl scontrol_,File file_,HistoryTree history_,IFileStatus status_)
        throws SourceControlException
      {
        return isModifiedBy(scontrol_,file_.getAbsolutePath(),history_,status_,asAuthors,bIgnoreCase);
      }
    };

    Set<ITestableInput> remote = new HashSet<>();
    Set<ITestableInput> result = applyFilters(acceptor,filesToCheck_,unknown_,remote,progress_);
    // The delegate shares unknown_, so remote files it cannot resolve are added to the same set.
    result.addAll(_controlledAppFileComputer.modifiedBy(remote, unknown_, asAuthors, bIgnoreCase, progress_));
    return result;
  }

  /**
   * Only the author of the first working-history entry is compared. An earlier revision by a
   * listed author does not match, and an empty history returns false after a warning.
   */
  private static boolean isModifiedBy(
    ISourceControl sourceControl_,
    String sPath_,
    HistoryTree history_,
    IFileStatus status_,
    String[] asAuthors_,
    boolean bIgnoreCase_) throws SourceControlException
  {
    List<Revision> revList = ScmAuthorshipComputerUtil.getWorkingHistory(sourceControl_, sPath_, history_, status_);
    if(revList.isEmpty()) {
      Logger.getLogger().warn("Empty working history for path: " + sPath_);
      return false;
    }
    Revision lastRevision = revList.get(0);
    String sLastAuthor = lastRevision.getAuthor();
    if(AuthorshipUtil.containsAuthor(asAuthors_,sLastAuthor,bIgnoreCase_)){
      return true;
    }
    return false;
  }

  @Override
  public long lastModified(ITestableInput ifile_) throws AuthorshipComputerException {
    if(_controlledAppFileComputer.accept(ifile_)){
      return _controlledAppFileComputer.lastModified(ifile_);
    }
    File file = toFile(ifile_);
    ISourceControl sc = getSourceControl(ifile_);
    if( sc == null ) {
      throw createNoRepositoriesMatchedToProjectException(ifile_);
    }
    try {
      if(!sc.getStatus(file).isControlled()) {
        Logger.getLogger().warn(FILE_NOT_CONTROLLED_MSG + file.getName());
        throw new UnsupportedScopeOperationException();
      }
      String sPath = file.getAbsolutePath();
      return ScmAuthorshipComputerUtil.lastModified(sc,sPath);
    }
    catch(SourceControlException sce) {
      String sMsg = Messages.ScmAuthorshipComputer_ErrorWhileDeterminingModDate;
      throw new AuthorshipComputerException(sMsg,sce,ifile_);
    }
  }

  /**
   * Returns the files changed between startDate_ and endDate_ in milliseconds. A negative endDate_
   * leaves the range open-ended. The acceptor filters by file time before the repository is asked,
   * uses the file time for locally modified files, and uses revision dates for the rest.
   */
  @Override
  public Set<ITestableInput> modifiedBetween(
    Set<ITestableInput> filesToCheck_,
    Set<ITestableInput> unknown_,
    long startDate_,
    long endDate_,
    IProgressMonitor progress_) 
    throws AuthorshipComputerException,InterruptedException
  {
    final long startDate = startDate_;
    final long endDate = endDate_;

    IFileAcceptor acceptor = new IFileAcceptor() {

      @Override
      public boolean exclude(File file_) {
        // Files last touched before the start date are excluded before any status or history call
        // and are not added to any output set. A time of 0 (missing file or error) never excludes.
        long lastModified = file_.lastModified();
        if(lastModified > 0 && lastModified < startDate){
          return true;
        }
        return false;
      }

      @Override
      public boolean acceptLocallyModified(File file_){
        // For a locally modified file the disk timestamp stands in for a revision date; see
        // isInRange for the bounds.
        return isInRange(file_,startDate,endDate);
      }

      @Override
      public boolean accept(ISourceControl scontrol_,File file_,HistoryTree history_,IFileStatus status_)
        throws SourceControlException
      {
        return isModifiedBetween(scontrol_,file_.getAbsolutePath(),history_,status_,startDate,endDate);
      }
    };

    Set<ITestableInput> remote = new HashSet<>();
    Set<ITestableInput> result = applyFilters(acceptor,filesToCheck_,unknown_,remote,progress_);
    // Remote inputs are answered by the delegate with the same date bounds.
    result.addAll(_controlledAppFileComputer.modifiedBetween(remote, unknown_, startDate, endDate, progress_));
    return result;
  }

  /**
   * True if any working-history revision falls in the range. For example, with a start of 100, an
   * end of 200 and revisions dated 50 and 150, the revision at 150 matches. An empty history
   * returns false with a warning.
   */
  private static boolean isModifiedBetween(
    ISourceControl sourceControl_,
    String sPath_,
    HistoryTree history_,
    IFileStatus status_,
    long startDate_,
    long endDate_) throws SourceControlException
  {
    List<Revision> revList = ScmAuthorshipComputerUtil.getWorkingHistory(sourceControl_, sPath_, history_, status_);
    if(revList.isEmpty()) {
      Logger.getLogger().warn("Empty working history for path: " + sPath_);
      return false;
    }
    for(Revision revision : revList) {
      long revDate = revision.getDate();
      if(revDate >= startDate_ && isOlder(endDate_,revision)){
        return true;
      }
    }
    return false;
  }

  /**
   * A negative end date means no upper bound; otherwise the revision must be dated at or before
   * endDate_.
   */
  private static boolean isOlder(long endDate_,Revision revision_)
  {
    if(endDate_ < 0L){
      return true;
    }
    return revision_.getDate() <= endDate_;
  }

  /**
   * Returns the local files that differ from a target branch. Each source control must implement
   * ISourceControl2, or the whole call fails. Files are grouped by container directory and
   * compared once per directory. Remote files are not passed to the delegate here.
   */
  @Override
  public Set<ITestableInput> modifiedBetweenBranches(
    Set<ITestableInput> filesToCheck_,
    Set<ITestableInput> unknown_,
    String sTargetBranch_,
    IProgressMonitor progress_) 
    throws AuthorshipComputerException,InterruptedException 
  {
    Set<ITestableInput> accepted = new HashSet<>();
    Set<ITestableInput> remote = new HashSet<>();
    // Files with no source control go to unknown_; no acceptor is passed, so no file is excluded
    // by date.
    Map<ISourceControl,List<ITestableInput>> controlledMap = createSourceControlsMap(filesToCheck_,unknown_,remote,null,progress_);
    for(Map.Entry<ISourceControl,List<ITestableInput>> entry : controlledMap.entrySet()) {
      ISourceControl scontrol = entry.getKey();
      List<ITestableInput> files = entry.getValue();
      if( !(scontrol instanceof ISourceControl2) ) {
        String message = NLS.getFormatted(
          Messages.ScmAuthorshipComputer_DiffBetweenBranchesNotSupported,
          scontrol.getRepositoryDescription().getVendorId());
        // A new Exception serves as the cause, since no underlying failure exists; the first file
        // of the group is reported.
        throw new AuthorshipComputerException(message,new Exception(), files.get(0));
      }
      ISourceControl2 scontrol2 = (ISourceControl2)scontrol;
      // Comparing per container means one compareWithBranch call covers every file in that
      // directory.
      Map<File,List<ITestableInput>> projectFilesMap = ScmAuthorshipComputerUtil.groupByContainer(files);
      for(Map.Entry<File,List<ITestableInput>> fentry : projectFilesMap.entrySet()) {
        File dir = fentry.getKey();
        List<ITestableInput> projectFiles = fentry.getValue();
        try {
          // When no branch is given, the default branch is computed for each container separately.
          String sTargetBranch = sTargetBranch_;
          if( UString.isEmpty(sTargetBranch) ) {
            sTargetBranch = scontrol2.getDefaultReferenceBranch(dir);
            Logger.getLogger().debug("Computed default target branch: " + sTargetBranch);//$NON-NLS-1$
          }
          String message = NLS.getFormatted(Messages.ScmAuthorshipComputer_ComparingWithTargetBranch,sTargetBranch);
          // The console key includes the branch name, so each distinct branch gets its own key for
          // the detail message.
          String key = "target_branch_" + sTargetBranch; //$NON-NLS-1$
          ConsoleUtil.setCurrentDetailOnce(_context, progress_, message, MessageSeverity.NORMAL, key);
          Logger.getLogger().info(message + " for: " + dir);
          List<Change> changes = scontrol2.compareWithBranch(dir, sTargetBranch, progress_);
          // Changes without a local file are dropped here, so they cannot match any project file.
          Set<File> changedFiles = getLocalFiles(changes);
          for(ITestableInput projFile : projectFiles) {
            File file = toFile(projFile);
            // Matching relies on File equality, so the path from the change must be the same form
            // as the one toFile produces for the input.
            if( changedFiles.contains(file) ) {
              accepted.add(projFile);
            }
          }
        } 
        catch (SourceControlException sce) {
          String sMsg = Messages.ScmAuthorshipComputer_ErrorWhileDeterminingDiffBetweenBranches;
          throw new AuthorshipComputerException(sMsg, sce, files.get(0));
        }
      }
    }
    return accepted;
  }

  /**
   * Returns the revision, date and author that annotate one line. Local differences are merged
   * into the annotations first, so line numbers refer to the working copy.
   */
  public IAuthorshipComputer.RevisionInfo revision(ITestableInput ifile_,int line_)
    throws AuthorshipComputerException
  {
    if(_controlledAppFileComputer.accept(ifile_)){
      return _controlledAppFileComputer.revision(ifile_, line_);
    }
    File file = toFile(ifile_);
    ISourceControl sc = getSourceControl(ifile_);
    if( sc == null ) {
      throw createNoRepositoriesMatchedToProjectException(ifile_);
    }
    try {
      if(!sc.getStatus(file).isControlled()) {
        Logger.getLogger().warn(FILE_NOT_CONTROLLED_MSG + file.getName());
        throw new UnsupportedScopeOperationException();
      }
      FileAnnotations annots = sc.getAnnotations(file);
      // The merge runs only once per annotation object; a second call skips the diff query.
      if(!annots.isMergedWithLocalDiffs()) {
        List<Difference> diffs = sc.diff(file);
        annots.applyLocalDifferences(diffs);
      }
      FileAnnotations.AnnotationLine annotLine = annots.getAnnotationForLine(line_);
      // A line changed locally has no commit date, so the file's modification time is used while
      // revision and author still come from the annotation.
      if(annots.isLocallyModified(line_)) {
        long lastModified = file.lastModified();
        return new IAuthorshipComputer.RevisionInfo(annotLine.getRevision(),lastModified,annotLine.getAuthor());
      }
      
      return new IAuthorshipComputer.RevisionInfo(annotLine.getRevision(),annotLine.getDate(),annotLine.getAuthor());
    }
    catch(SourceControlException sce) {
      String sMsg = Messages.ScmAuthorshipComputer_ErrorWhileDeterminingRevision;
      throw new AuthorshipComputerException(sMsg,sce,ifile_);
    }
  }

  /**
   * Try to discover which (if any) kind of source control this file belongs to
   *
   * @param input_ the input to check
   * @return a source control implementation for the specific SCM system, or null
   * if the file doesn't belong to any SCM system
   * @throws AuthorshipComputerException
   */
  protected ISourceControl getSourceControl(ITestableInput input_)
      throws AuthorshipComputerException
  {
    if( _scmService == null ) {
      return null;
    }
    // toFileSafe is used so an input without a local file gives null instead of an exception.
    File file = toFileSafe(input_);
    if( file == null ) {
      return null;
    }
    // The lookup uses the parent directory; only a path with no parent, such as a filesystem root,
    // is looked up by itself.
    File dir = file.getParentFile();
    File projectDir = TestableInputUtil.getProjectDir(input_);
    if( projectDir == null ) {
      // Without a project directory, the file's parent serves as the project root for the lookup.
      projectDir = file.getParentFile(); // toFile should not be called here
    }
    try {
      ISourceControl scontrol;
      if( dir != null ) {
        scontrol = _scmService.getSourceControl(dir, projectDir, true);
      }
      else {
        scontrol = _scmService.getSourceControl(file, projectDir, true);
      }
      return scontrol;
    }
    catch (SourceControlException sce) {
      // An empty project name is used in the message when no project directory is known.
      String sProjName = (projectDir != null ) ? projectDir.getName() : "";
      String sMessage = NLS.getFormatted(Messages.ScmAuthorshipComputer_NoRepositoriesMatchedToProject, sProjName);
      throw new AuthorshipComputerException(sMessage,sce,input_);
    }
  }
  
  /**
   * Builds the exception thrown when no source control matches a file. The explanation names the
   * project when a project directory is known; otherwise a general message is used.
   */
  private static UnsupportedScopeOperationException createNoRepositoriesMatchedToProjectException( ITestableInput ifile_) {
    File projectDir = TestableInputUtil.getProjectDir(ifile_);
    String sMessage = (projectDir != null)
      ?  NLS.getFormatted( Messages.ScmAuthorshipComputer_NoRepositoriesMatchedToProject, projectDir.getName())
      : Messages.ScmAuthorshipComputer_NoRepositoriesMatched;
      ExplainedSourceControlException explanation = new ExplainedSourceControlException(sMessage);
    return new UnsupportedScopeOperationException("No source control matched for " + ifile_.getName(),explanation,ifile_);
  }

  /**
   * Shared two-phase filter for modifiedBy and modifiedBetween. It adds to remote_ the inputs the
   * delegate accepts, and to uncontrolled_ those with no source control, status or history. It
   * returns the inputs the acceptor accepts.
   */
  private Set<ITestableInput> applyFilters(
    IFileAcceptor acceptor_,
    Set<ITestableInput> filesToCheck_,
    Set<ITestableInput> uncontrolled_,
    Set<ITestableInput> remote_,
    IProgressMonitor progress_)
    throws AuthorshipComputerException,InterruptedException
  {
    Set<ITestableInput> accepted = new HashSet<>();
    Map<ISourceControl,List<ITestableInput>> map = createSourceControlsMap(filesToCheck_, uncontrolled_, remote_, acceptor_, progress_);
    for(Map.Entry<ISourceControl,List<ITestableInput>> entry : map.entrySet()) {
      ISourceControl sourceControl = entry.getKey();
      List<ITestableInput> files = entry.getValue();
      File[] aFilesToCheck = toFilesArray(files);
      try {
        // Phase one: a single batch status query per source control.
        FilesStatuses statuses = sourceControl.getStatus(aFilesToCheck, progress_);
        List<File> controlledFiles = new ArrayList<>(files.size());
        List<ITestableInput> unmodified = new ArrayList<>(files.size());
        for (ITestableInput appFile : files) {
          File file = toFile(appFile);
          IFileStatus status = statuses.getStatus(file);
          // Files the repository does not report as controlled are moved to the unknown set and
          // are not asked for history.
          if( status == null || !status.isControlled() ) {
            uncontrolled_.add(appFile);
          }
          else {
            controlledFiles.add(file);
            // A modified file rejected by acceptLocallyModified is not dropped; it is still
            // checked against its history below.
            if( status.isModified() && acceptor_.acceptLocallyModified(file) ) {
              accepted.add(appFile);
            }
            else {
              unmodified.add(appFile);
            }
          }
        }

        // Phase two: history is fetched in one call for every controlled file, including those
        // already accepted as locally modified.
        File[] aControlledFiles = controlledFiles.toArray(new File[controlledFiles.size()]);
        Map<File,HistoryTree> history = sourceControl.getHistory(aControlledFiles, progress_);
        for (ITestableInput appFile : unmodified) {
          File file = toFile(appFile);
          HistoryTree tree = history.get(file);
          // A file with no history tree is treated as unknown rather than as rejected.
          if( tree == null ) {
            uncontrolled_.add(appFile);
          }
          else {
            IFileStatus status = statuses.getStatus(file);
            if( acceptor_.accept(sourceControl,file,tree,status) ) {
              accepted.add(appFile);
            }
          }
        }

      }
      catch (SourceControlException sce) {
        String sMsg = Messages.ScmAuthorshipComputer_ErrorWhileApplyingScopeFilters;
        throw new AuthorshipComputerException(sMsg, sce, files.get(0));
      }
    }
    return accepted;
  }

  private Map<ISourceControl,List<ITestableInput>> createSourceControlsMap(
    Set<ITestableInput> files_,
    Collection<ITestableInput> uncontrolled_,
    Collection<ITestableInput> remote_,
    IFileAcceptor acceptor_,
    IProgressMonitor progress_)
    throws AuthorshipComputerException,InterruptedException
  {
    ITestableInput[] aFiles = files_.toArray(new ITestableInput[files_.size()]);
    return createSourceControlsMap(aFiles, uncontrolled_, remote_, acceptor_, progress_);
  }

  /**
   * Groups inputs by their source control after sorting them by path, and checks for cancellation
   * before each file. Delegate-accepted inputs go to remote_, and inputs with no source control go
   * to uncontrolled_. Inputs without a local file or excluded by the acceptor are dropped
   * silently. The raw list map relies on get yielding a list for a key not yet present.
   */
  private Map<ISourceControl,List<ITestableInput>> createSourceControlsMap(
    ITestableInput[] files_,
    Collection<ITestableInput> uncontrolled_,
    Collection<ITestableInput> remote_,
    IFileAcceptor acceptor_,
    IProgressMonitor progress_)
    throws AuthorshipComputerException,InterruptedException
  {
    // Sorts the given array itself; the Set overload passes a fresh array, but locallyModified
    // passes its caller's array.
    sort(files_);
    DefaultMap map = DefaultMap.defaultListMap();
    for (ITestableInput file : files_) {
      checkCancelled(progress_);
      // The remote check comes first, so remote inputs never trigger a local source control
      // lookup.
      if (_controlledAppFileComputer.accept(file)){
        remote_.add(file);
        continue;
      }
      ISourceControl sourceControl = getSourceControl(file);
      // A null source control covers both a missing SCM service and an input without a local file.
      if( sourceControl == null ) {
        uncontrolled_.add(file);
      }
      else {
        File localFile = toFileSafe(file);
        // A null acceptor, as used by the branch and local-modification queries, keeps every file
        // that has a local File.
        if( localFile != null &&
            ( acceptor_==null || !acceptor_.exclude(localFile) ) ) {
          ((List)map.get(sourceControl)).add(file);
        }
      }
    }
    return (Map<ISourceControl,List<ITestableInput>>)map;
  }

  /**
   * A null monitor never cancels.
   */
  private static void checkCancelled(IProgressMonitor progress_)
    throws InterruptedException
  {
    if(progress_!=null && progress_.isCanceled()){
      throw new InterruptedException();
    }
  }

  /**
   * The bounds are inclusive, and a negative end means no upper limit; with a start of 100 and an
   * end of -1, a time of 500 is in range, while a time of 50 is not.
   */
  private static boolean isInRange(File file_,long startDate_,long endDate_)
  {
    long dateToCheck = file_.lastModified();
    if(dateToCheck >= startDate_ && (endDate_<0L||dateToCheck <= endDate_)){
      return true;
    }
    return false;
  }

  /**
   * Keeps list order, so index i of the array is the file of files_.get(i); toFile can throw for
   * an input without a local file.
   */
  private static File[] toFilesArray(List<ITestableInput> files_) throws AuthorshipComputerException {
    File[] aFiles = new File[files_.size()];
    for(int i=0; i<aFiles.length; i++){
      aFiles[i] = toFile(files_.get(i));
    }
    return aFiles;
  }

  /**
   * Orders inputs by absolute path, with inputs that have no local file first; for example, "/a/y"
   * sorts before "/b/x".
   */
  private static void sort(ITestableInput[] aAppFiles_){
    Arrays.sort(aAppFiles_,new Comparator<ITestableInput>(){

      @Override
      public int compare(ITestableInput input1_,ITestableInput input2_){
        File file1 = toFileSafe(input1_);
        File file2 = toFileSafe(input2_);
        // Two inputs without a file compare equal, so their relative order is kept by the stable
        // sort.
        if(file1==null){
          return (file2==null) ? 0 : -1;
        }
        if(file2==null){
          return 1;
        }
        return file1.getAbsolutePath().compareTo(file2.getAbsolutePath());
      }
    });
  }

  /**
   * Collects the local files of the changes; changes with no local file are logged and skipped,
   * and duplicates collapse in the set.
   */
  private static Set<File> getLocalFiles(List<Change> changes_) {
    Set<File> result = new HashSet<File>();
    Iterator<Change> it = changes_.iterator();
    while(it.hasNext()){
      Change change = it.next();
      File localFile = change.getLocalFile();
      if(localFile!=null){
        result.add(localFile);
      } else {
        Logger.getLogger().warn("Unknown local file for change: " + change);
      }
    }
    return result;
  }

  /**
   * Per-query hooks used by createSourceControlsMap and applyFilters. exclude runs before any
   * repository call. acceptLocallyModified decides controlled files with a modified status. accept
   * decides the remaining controlled files from their history tree and status.
   */
  private interface IFileAcceptor {

    public abstract boolean exclude(File file);

    public abstract boolean acceptLocallyModified(File file);

    public abstract boolean accept(ISourceControl scontrol, File file, HistoryTree history, IFileStatus status) throws SourceControlException;
  }
}
