/*
 * Maps the generic source-control operations of AbstractSourceControl onto git. Each operation
 * builds one git command object and runs it against the workspace directory taken from the
 * repository properties. Status, history and working-revision results go through the base-class
 * caches, with two extra layers: a per-workspace set of ignored files and a full-history manager,
 * both cleared by resetCache. Several operations pass the path to GitUtil.checkCaseSensitivity
 * when a command returns a non-zero exit code or an empty result. Branch comparison first walks
 * down nested submodule roots to choose the repository in which git runs.
 */
package com.ellelia.xtest.scontrol.internal.git;

import com.ellelia.xtest.common.UArch;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.io.FileExistenceStatus;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.AbstractSourceControl;
import com.ellelia.xtest.scontrol.FileStatus;
import com.ellelia.xtest.scontrol.GroupedFileArrayIterator;
import com.ellelia.xtest.scontrol.ProgressWrapper;
import com.ellelia.xtest.scontrol.api.Difference;
import com.ellelia.xtest.scontrol.api.FileAnnotations;
import com.ellelia.xtest.scontrol.api.FilesStatuses;
import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.IFileStatus;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.api.RevisionInfo;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.Change;
import com.ellelia.xtest.scontrol.api.extensions.ExplainedSourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.ISourceControl2;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitAdd;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitBlame;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitBranch;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitBranchExists;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitBranchLatestRevision;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitCheckout;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitClean;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitCommand;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitCommit;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitConfig;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitDescribe;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitDiff;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitDiffBranches;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitFetch;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitListFiles;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitLog;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitLsRemote;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitPull;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitPush;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitRemote;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitRm;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitShowFile;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitStatus;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitSubmodules;
import com.ellelia.xtest.scontrol.util.AbstractSourceControlCache;
import com.ellelia.xtest.scontrol.util.SourceControlCacheUtil;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Package-private construction means instances come from within this package; the repository
 * description must carry GitRepositoryProperties.
 */
public class GitSourceControl extends AbstractSourceControl implements ISourceControl2 {

  /**
   * Repository properties cast once at construction; the workspace path from here is the working
   * directory handed to every git command.
   */
  private final GitRepositoryProperties _props;
  /**
   * Memory cache keyed by the workspace path, holding the Set of files GitClean reports as
   * ignored; cleared in resetCache.
   */
  private final AbstractSourceControlCache _ignoredCache;
  /**
   * Supplies the GitFullHistory used by the history and working-revision cache lookups; reset
   * together with the other caches.
   */
  private final GitFullHistoryManager _fullHistoryManager;

  /**
   * Commit message doCheckin uses when the caller's comment is null, empty or whitespace-only.
   */
  private static final String EMPTY_COMMIT = "Checking in files."; //$NON-NLS-1$


  GitSourceControl(RepositoryDescription repository, IScmPreferences preferences) {
    super(repository, preferences);
    // The cast throws ClassCastException if the description holds properties of another type.
    _props = (GitRepositoryProperties)repository.getRepositoryProperties();
    _ignoredCache = SourceControlCacheUtil.newMemoryCache(-1);
    _fullHistoryManager = new GitFullHistoryManager(_preferences, _props);
  }


  @Override
  public boolean isUseAnnotateToComputeChangedLines() {
    return true;
  }


  @Override
  protected void doCheckConnection() throws SourceControlException {
    // Runs two checks in order, and either can throw ExplainedSourceControlException with a
    // localized message: git status in the workspace must exit with 0, and then, only if a URL is
    // configured, ls-remote against "master" must also exit with 0.
    GitRepositoryProperties props = (GitRepositoryProperties)getProperties();

    String sWorkspace = props.getWorkspace();
    GitStatus statusCmd = new GitStatus( _preferences, sWorkspace, new File( sWorkspace ) );
    if( statusCmd.executeCommand() != 0 ) {
      String sMessage = NLS.getFormatted( com.ellelia.xtest.scontrol.ui.Messages.WORKSPACE_READ_FAIL, new Object[] { props.getWorkspace() } );
      throw new ExplainedSourceControlException( sMessage );
    }
    String url = props.getURL();
    // A blank or whitespace-only URL skips the remote check, so a workspace with no URL passes on
    // the status check alone.
    if( UString.isNonEmptyTrimmed( url ) ) {
      GitLsRemote ls = new GitLsRemote( _preferences, url, "master" );
      if( ls.executeCommand() != 0 ) {
        throw new ExplainedSourceControlException( com.ellelia.xtest.scontrol.ui.Messages.TEST_CONNECTION_IO_EXCEPTION + ' ' + url );
      }
    }
  }


  @Override
  protected boolean doIsControlled( final String sMixedPath ) throws SourceControlException {
    // Relative paths are resolved against the workspace, so cache keys are always absolute paths.
    File file = new File( sMixedPath );
    if( !file.isAbsolute() ) {
      file = new File( _props.getWorkspace(), sMixedPath );
    }
    final String sRevision = getWorkingRevisionFromCache( file.getAbsolutePath() );
    // The 40-zero string is what doGetWorkingRevision returns when no revision info is found, so a
    // cached value equal to it answers false without running git. A cache miss yields null and
    // falls through to the status check.
    if( sRevision != null && "0000000000000000000000000000000000000000".equals( sRevision ) ) { //$NON-NLS-1$
      return false;
    }

    final String sLocalPath = file.getAbsolutePath();
    IFileStatus status = getStatusFromCache( sLocalPath );
    if( status == null ) {
      // A computed status is stored under the absolute path, so later calls for the same file skip
      // git until the cache is reset.
      status = doGetStatus( file );
      addStatusToCache( sLocalPath, status );
    }
    return status.isControlled();
  }


  @Override
  protected boolean doIsEditable( final String sLocarealPath ) throws SourceControlException {
    // Every path is reported editable and doSetEditable does nothing, so edit requests never run a
    // git command.
    return true;
  }


  @Override
  protected void doSetEditable( final String sLocalPath, final String sComment ) throws SourceControlException {}


  @Override
  protected String[] doListFiles( final String sMixedPath, final boolean bRecursive ) throws SourceControlException {
    final String sWorkspace = _props.getWorkspace();
    // Accepts either an absolute path or one relative to the workspace; see getLocalFile.
    final File dir = getLocalFile( sMixedPath, sWorkspace );

    // The non-recursive branch reads the filesystem directly, so it returns every direct child
    // present on disk, whatever its git state. A path that is not a directory yields an empty
    // array.
    if( !bRecursive ) {
      if( !dir.isDirectory() ) {
        return UString.EMPTY;
      }
      final List<String> result = new ArrayList<String>();
      for( final File file : dir.listFiles() ) {
        // Git's own internal directory is left out of the listing.
        if( !GitUtil.isInternalGitDir( file.getAbsolutePath() ) ) {
          final String repPath = SourceControlUtil.getRelativePath( file.getAbsolutePath(), sWorkspace, true );
          result.add( repPath );
        }
      }
      return UString.toArray( result );
    }

    // The recursive branch asks git for the listing instead of walking the disk.
    GitListFiles ls = new GitListFiles( getPreferences(), sWorkspace, dir );
    final String[] result = ls.list();
    if( UArrays.isEmpty( result ) ) {
      // An empty recursive listing is passed to the case check together with the directory before
      // the empty array is returned.
      GitUtil.checkCaseSensitivity( dir, _preferences.getContext() );
    }
    return result;
  }


  @Override
  protected String doGetRepositoryPath( final String sLocalPath ) throws SourceControlException {
    final String path = SourceControlUtil.getRelativePath( sLocalPath, _props.getWorkspace(), true );
    // getRelativePath returns null for a path outside the workspace, and the exception then
    // reports both the file and the workspace root.
    if( path == null ) {
      throw new SourceControlException( "Failed to get repository path for file: " + sLocalPath + //$NON-NLS-1$
                                        ". Workspace Root=" + _props.getWorkspace() ); //$NON-NLS-1$
    }
    return path;
  }


  @Override
  protected void doCheckin( final String sLocalPath, String sComment ) throws SourceControlException {
    File file = new File( sLocalPath );
    // A null, empty or whitespace-only comment is replaced by EMPTY_COMMIT.
    if( UString.isEmptyTrimmed( sComment ) ) {
      sComment = EMPTY_COMMIT;
    }
    // Runs before the commit so that an empty directory gains a placeholder file first.
    checkEmptyDir( file );

    String sWorkspace = _props.getWorkspace();

    GitCommit commit = new GitCommit( _preferences, sWorkspace, sLocalPath, sComment );
    int exitCode = execute( commit );
    // A non-zero commit exit code leads only to the case check. The push below still runs when
    // allowed, and its exit code is not examined.
    if( exitCode != 0 ) {
      GitUtil.checkCaseSensitivity( sLocalPath, _preferences.getContext() );
    }
    if( _props.allowPush() ) {
      execute( new GitPush( _preferences, _props.getWorkspace() ) );
    }

  }


  @Override
  protected void doUpdate( final String sLocalPath, final boolean bOverwriteLocalModifications )
    throws SourceControlException {
    final String sWorkspace = _props.getWorkspace();
    // Reads core.bare to choose between a fetch-only update and a checkout-and-pull update.
    final GitConfig configCmd = new GitConfig( _preferences, sWorkspace, "core.bare" );
    final String out = configCmd.config();
    // Null output counts as non-bare. Otherwise the trimmed text goes through Boolean.valueOf,
    // which ignores case: "true\n" becomes true, while "yes" or "1" become false.
    final boolean bare = (null == out) ? false : Boolean.valueOf( out.trim() ).booleanValue();
    if( bare ) {
      // bare repository: only fetch from each remote, no checkout or pull
      final GitRemote remoteCmd = new GitRemote( _preferences, sWorkspace );
      final List<String> remotes = remoteCmd.remotes();
      // The loop variable holds each remote name returned by GitRemote, and one fetch runs per
      // remote; sLocalPath and the overwrite flag play no part in this branch.
      for( final String branch : remotes ) {
        execute( new GitFetch( _preferences, sWorkspace, branch ) );
      }
    }
    else {
      if( bOverwriteLocalModifications ) {
        // The checkout of the single path runs before the pull and only when local modifications
        // are to be overwritten.
        int exitCode = execute( new GitCheckout( _preferences, sWorkspace, null, sLocalPath ) );
        if( exitCode != 0 ) {
          GitUtil.checkCaseSensitivity( sLocalPath, _preferences.getContext() );
        }
      }
      if( _props.allowPull() ) {
        // The pull covers the whole workspace, not just sLocalPath, and runs only when the
        // properties allow it.
        execute( new GitPull( getPreferences(), _props.getWorkspace() ) );
      }
    }
  }


  @Override
  protected void doUpdateToStream( final String sRepositoryPath,
                                   final String sRevision,
                                   final OutputStream out ) throws SourceControlException {
    try {
      // Failures are logged with their original message and rethrown as an explained exception
      // naming the path and revision, with the original kept as the cause.
      getContents( _preferences, _props.getWorkspace(), sRepositoryPath, sRevision, out );
    }
    catch( final SourceControlException e ) {
      Logger.getLogger().warn( e.getMessage() );
      final String sMessage = NLS.getFormatted( Messages.GIT_SHOW_NOTE,
                                                new Object[] { sRepositoryPath, sRevision } );
      throw new ExplainedSourceControlException( sMessage, e );
    }
  }


  /**
   * Static and package-visible, so code in this package can stream a file's content at a revision
   * without a GitSourceControl instance. The output stream is not closed here; the caller owns it.
   */
  static void getContents( final IScmPreferences prefs,
                           final String sWorkspace,
                           final String sRepositoryPath,
                           final String sRevision,
                           final OutputStream out ) throws SourceControlException {
    try {
      GitShowFile showCmd = new GitShowFile( prefs, sWorkspace, sRevision, sRepositoryPath );
      final InputStream in = showCmd.show();
      IOUtils.copy( in, out );
    }
    catch( final IOException ioe ) {
      // Only IOException from the copy is wrapped; SourceControlException from the show command
      // passes through unchanged.
      throw new SourceControlException( ioe );
    }
  }


  @Override
  protected void doAdd( final String sLocalPath, final String sComment ) throws SourceControlException {
    File file = new File( sLocalPath );
    // An empty directory gets its placeholder file before git add, so the add has something to
    // stage.
    checkEmptyDir( file );
    execute( new GitAdd( _preferences, _props.getWorkspace(), sLocalPath ) );
    checkin( file, sComment );
  }


  @Override
  protected void doAddDir( final String sLocalPath, final String sComment, final boolean bRecursive )
    throws SourceControlException {
    // bRecursive is not passed on; files and directories follow the same add-and-commit path.
    doAdd( sLocalPath, sComment );
  }


  @Override
  protected void doRemove( final String sLocalPath, final String sComment ) throws SourceControlException {
    File file = new File( sLocalPath );

    // A path git does not control is deleted from disk directly, with no git command and no
    // commit.
    if( !getStatus( file ).isControlled() ) {
      FileUtil.recursiveDelete( file );
      return;
    }

    int exitCode = execute( new GitRm( _preferences, _props.getWorkspace(), sLocalPath ) );
    // A failed git rm first gets the case check and then throws with the exit code, so nothing is
    // committed or deleted.
    if( exitCode != 0 ) {
      GitUtil.checkCaseSensitivity( file, _preferences.getContext() );
      throw new SourceControlException( "Git command failed with exit code " + exitCode ); //$NON-NLS-1$
    }

    // The commit comes first, and the recursive delete afterwards removes whatever is left of the
    // path on disk.
    checkin( file, sComment );
    FileUtil.recursiveDelete( file );
  }


  @Override
  protected String doGetWorkingRevision( final String sLocalPath ) throws SourceControlException {
    // Falls back to the 40-zero string when no revision info is found; doIsControlled relies on
    // this value to report a file as not controlled.
    RevisionInfo revInfo = getWorkingRevisionInfo( new File( sLocalPath ), null, null );
    return (revInfo != null)
                            ? revInfo.getName()
                            : "0000000000000000000000000000000000000000"; //$NON-NLS-1$
  }


  @Override
  protected String doGetLastAuthor( File file ) throws SourceControlException {
    // Falls back to the base-class author lookup when no git revision info exists for the file.
    RevisionInfo revInfo = getWorkingRevisionInfo( file, null, null );
    return (revInfo != null)
                            ? revInfo.getAuthor()
                            : super.doGetLastAuthor( file );
  }


  @Override
  protected List<Difference> doDiff( String sLocalPath ) throws SourceControlException {
    // The single-path overload passes a null revision, which leads to two null revision names in
    // the three-argument form.
    return doDiff( sLocalPath, null );
  }


  @Override
  protected List<Difference> doDiff( final String sLocalPath, final Revision revision )
    throws SourceControlException {
    // Chains to the two-revision form with a null second revision.
    return doDiff( sLocalPath, revision, null );
  }


  @Override
  protected List<Difference> doDiff( final String sMixedPath, final Revision rev1, final Revision rev2 )
    throws SourceControlException {
    // Null revisions become null names, and GitDiff receives them as they are.
    String sRev1 = (rev1 == null) ? null : rev1.getName();
    String sRev2 = (rev2 == null) ? null : rev2.getName();
    GitDiff diffCmd = new GitDiff( _preferences, _props.getWorkspace(), sMixedPath, sRev1, sRev2, true );
    List<Difference> diff = diffCmd.diff();
    // An empty or null diff list triggers the case check before it is returned.
    if( UCollection.isEmpty( diff ) ) {
      GitUtil.checkCaseSensitivity( sMixedPath, _preferences.getContext() );
    }
    return diff;
  }


  @Override
  protected List<Change> doCompareWithBranch( final File dir,
                                              final String sReferenceBranch,
                                              IProgressMonitor monitor ) throws SourceControlException {
    // Runs in four steps: find the innermost submodule root containing dir, check that the
    // reference branch exists there, find the current branch, and build the diff with the matching
    // GitDiffBranches constructor.
    String workspace = _props.getWorkspace();

    //obtain the submodule root
    final AtomicInteger counter = new AtomicInteger( 0 );
    // The counter records how many submodule steps obtainSubmodule took and later chooses the diff
    // constructor.
    final String submoduleDir = obtainSubmodule( workspace, dir, counter );

    //check if reference branch exists
    final GitBranchExists exists = createBranchExistCommand( workspace, submoduleDir, sReferenceBranch );
    if( !exists.exists() ) {
      // A missing reference branch stops the comparison before any diff command is built.
      throw new ExplainedSourceControlException( NLS.getFormatted( Messages.GIT_WRONG_REFERENCE_BRANCH,
                                                                   new Object[] { sReferenceBranch } ) );
    }

    //getting current branch name
    final String currentBranch = obtainCurrentBranchNameForComparison( workspace, submoduleDir );

    //composing output
    GitDiffBranches diffCmd = null;
    // The submodule directory is passed to the diff only when the counter is above 1. With a
    // single submodule level, the five-argument form is used.
    if( hasWorkspaceNestedSubmodules( counter ) ) {
      diffCmd = new GitDiffBranches( _preferences,
                                     _props.getWorkspace(),
                                     dir.getAbsolutePath(),
                                     sReferenceBranch,
                                     currentBranch,
                                     submoduleDir );
    }
    else {
      diffCmd = new GitDiffBranches( _preferences,
                                     _props.getWorkspace(),
                                     dir.getAbsolutePath(),
                                     sReferenceBranch,
                                     currentBranch );
    }
    return diffCmd.changes();
  }


  /**
   * Calls getRootDir repeatedly, each time starting from the last root found, until it returns the
   * same path it was given; counter holds the number of passes. Example: returns W/a, then W/a/b,
   * then W/a/b leave counter at 2 and return W/a/b. If the first call already returns the
   * workspace, counter stays 0 and the workspace is returned.
   */
  private static String obtainSubmodule( String workspace, File dir, AtomicInteger counter ) {
    String submoduleDir = GitSubmodules.getRootDir( new File( workspace ), dir ).getAbsolutePath();
    // The comparison uses string equality of absolute paths, so the workspace string must match
    // getAbsolutePath output for the loop to stop at once.
    while( !submoduleDir.equals( workspace ) ) {
      workspace = submoduleDir;
      submoduleDir = GitSubmodules.getRootDir( new File( workspace ), dir ).getAbsolutePath();
      counter.incrementAndGet();
    }
    return submoduleDir;
  }


  /**
   * Detect if current git repo contains nested submodules.
   * True when the submodule nesting counter is greater than 1.
   */
  private static boolean hasWorkspaceNestedSubmodules( AtomicInteger counter ) {
    if( counter.get() > 1 ) {
      return true;
    }
    return false;
  }


  private GitBranchExists createBranchExistCommand( String workspaceDir,
                                                    String submoduleDir,
                                                    String sReferenceBranch ) {
    GitBranchExists exists = null;
    // When dir lies in a submodule, the existence check gets both the submodule and the workspace
    // directories; otherwise it gets only the workspace.
    if( !workspaceDir.equals( submoduleDir ) ) {
      exists = new GitBranchExists( _preferences, submoduleDir, workspaceDir, sReferenceBranch );
    }
    else {
      exists = new GitBranchExists( _preferences, workspaceDir, sReferenceBranch );
    }
    return exists;
  }


  @Override
  protected String doGetDefaultReferenceBranch( File dir ) {
    // The same value is returned for every directory.
    return "master"; //$NON-NLS-1$
  }


  /**
   * Calculating current branch name for current submodule directory
   */
  private String obtainCurrentBranchNameForComparison( String workspace, String submoduleDir ) throws SourceControlException {
    String branch = null;

    // In a submodule, the branch is taken from git in the submodule directory and the configured
    // branch property is ignored. At the top level, the property wins and git branch is the
    // fallback.
    final boolean submoduleEnvironment = !workspace.equals( submoduleDir );
    if( submoduleEnvironment ) {
      branch = doGitBranch( submoduleDir );
    }
    else {
      branch = _props.getBranch();
      if( UString.isEmptyTrimmed( branch ) ) {
        branch = doGitBranch();
      }
    }
    // If the name is still blank, the result of GitBranchLatestRevision is used in its place, run
    // in the submodule directory when one applies.
    if( UString.isEmptyTrimmed( branch ) ) {
      GitBranchLatestRevision branchLatestRevision = null;
      if( submoduleEnvironment ) {
        branchLatestRevision = new GitBranchLatestRevision( _preferences, _props.getWorkspace(), submoduleDir );
      }
      else {
        branchLatestRevision = new GitBranchLatestRevision( _preferences, _props.getWorkspace() );
      }
      branch = branchLatestRevision.latestRevision();
    }
    return branch;
  }


  @Override
  protected HistoryTree doGetHistory( String sMixedPath ) throws SourceControlException {
    // A limit of -1 asks for the full log, while doGetWorkingRevisionInfo asks for 1 entry.
    HistoryTree history = doGitLogHistoryTree( _preferences, _props.getWorkspace(), sMixedPath, -1 );
    // A null or empty history is turned into a specific exception according to how the file exists
    // on disk. A status outside the three checked values returns the null or empty history
    // unchanged.
    if( history == null || history.getCount() == 0 ) {
      File toVerify = new File( sMixedPath );
      FileExistenceStatus status = FileUtil.existsCaseSensitive( toVerify );
      if( status == FileExistenceStatus.NOT_EXISTS ) {
        throw new SourceControlException( "File doesn't exist: " + sMixedPath ); //$NON-NLS-1$
      }
      else if( status == FileExistenceStatus.EXISTS_EQUAL_CASE ) {
        throw new SourceControlException( "File has no (git log) history: " + sMixedPath ); //$NON-NLS-1$
      }
      else if( status == FileExistenceStatus.EXISTS_CASE_INCOMPATIBLE ) {
        throw GitUtil.caseInconsistencyException( toVerify );
      }
    }
    return history;
  }


  @Override
  protected void addWorkingRevisionToCache( String sPath, String sWorkingRevision ) {
    // Nothing is stored when cache writes are disabled, including the history repair below.
    if( !_bEnableCacheWrite ) {
      return;
    }

    super.addWorkingRevisionToCache( sPath, sWorkingRevision );
    // add the working revision to the cached history on demand if it is missing there
    HistoryTree historyTree = super.getHistoryFromCache( sPath );
    // If the cached history lacks the working revision, it is looked up in the full history and
    // added, so later lookups of that revision in the tree succeed without rerunning git log.
    if( historyTree != null && historyTree.getRevision( sWorkingRevision ) == null ) {
      GitFullHistory fullHistory = getFullHistory();
      // A missing full history or an unknown revision leaves the cached tree as it is, without
      // error.
      if( fullHistory == null ) {
        return;
      }
      GitRevision gitRevision = fullHistory.getRevision( sPath, sWorkingRevision );
      if( gitRevision == null ) {
        return;
      }
      Revision missingRevision = new Revision( gitRevision.getName(),
                                               gitRevision.getDate(),
                                               gitRevision.getAuthor(),
                                               gitRevision.getComment() );
      // The missing revision is added with the tree's current last revision as the second
      // argument.
      historyTree.add( missingRevision, historyTree.getLastRevision() );
      Logger.getLogger().debug( "Fixed HistoryTree for: " + sPath ); //$NON-NLS-1$
    }
  }


  @Override
  protected HistoryTree getHistoryFromCache( final String sPath ) {
    HistoryTree historyTree = null;
    // With cache reads disabled, null is returned and neither layer is consulted.
    if( _bEnableCacheRead ) {
      historyTree = super.getHistoryFromCache( sPath );
      if( historyTree == null ) {
        GitFullHistory fullHistory = getFullHistory();
        if( fullHistory != null ) {
          // A tree found in the full history is returned but not stored in the base cache.
          historyTree = fullHistory.getHistory( sPath );
        }
      }
    }
    return historyTree;
  }


  @Override
  protected FileAnnotations doGetAnnotations( String sLocalPath ) throws SourceControlException {
    GitBlame blameCmd = new GitBlame( getPreferences(),
                                      _props.getWorkspace(),
                                      sLocalPath );
    final FileAnnotations anns = blameCmd.blame();
    // Zero annotated lines triggers the case check; blame must return a non-null result for this
    // to work.
    if( anns.getLineCount() == 0 ) {
      GitUtil.checkCaseSensitivity( sLocalPath, _preferences.getContext() );
    }
    return anns;
  }


  @Override
  protected FilesStatuses doGetStatus( File[] aFiles, IProgressMonitor monitor )
    throws SourceControlException, InterruptedException {
    FilesStatuses result = new FilesStatuses();
    // An empty input returns an empty result without running git or reading the ignored set.
    if( aFiles.length == 0 ) {
      return result;
    }
    // Ignored files get their NOT_CONTROLLED status here and are left out of the batches below.
    aFiles = removeIgnored( aFiles, result );
    ProgressWrapper progress = new ProgressWrapper( monitor, this, 6, aFiles.length );
    try {
      GroupedFileArrayIterator iterator = new GroupedFileArrayIterator( aFiles );
      // Grouping by parent directory means one git status call per batch of files, usually one per
      // directory.
      iterator.setGroupByParentDir( true );
      while( iterator.hasNext() ) {
        final File[] aRequestArray = iterator.next();
        // Empty groups are skipped so that git status never runs with no files.
        if( aRequestArray.length == 0 ) {
          continue;
        }
        // Cancellation is checked before each batch, so statuses already collected are discarded
        // when the monitor cancels.
        progress.checkCancel();
        progress.startWork( aRequestArray.length );
        GitStatus statusCmd = new GitStatus( getPreferences(), _props.getWorkspace(), aRequestArray );
        FilesStatuses statuses = statusCmd.status();
        result.addAll( statuses );
        progress.finishWork();
      }
      return result;
    }
    finally {
      // done runs in the finally block even when a batch throws or cancellation is detected.
      progress.done();
    }
  }


  @Override
  protected Map<File, HistoryTree> getHistoryMapForWorkingRevisionInfo( File[] files,
                                                                        IProgressMonitor progress )
    throws InterruptedException, SourceControlException {
    // no preloading: revision info is looked up per file
    return Collections.emptyMap();
  }


  @Override
  protected RevisionInfo doGetWorkingRevisionInfo( File file,
                                                   Map<File, HistoryTree> historyMap,
                                                   IFileStatus status )
    throws SourceControlException {

    // Sources are tried in order: the preloaded map, the cache (which includes the full history),
    // and finally a one-entry git log. The first revision of the history head becomes the result.
    final String sLocalPath = file.getAbsolutePath();
    RevisionInfo revisionInfo = null;

    HistoryTree history = null;
    // try to get history result from preloaded map
    if( historyMap != null ) {
      history = historyMap.get( file );
    }
    if( history == null ) {
      // try to get history result from cache
      history = getHistoryFromCache( file.getAbsolutePath() );
    }
    if( history == null ) {
      // get history just for 1 revision by simple git-log command:
      IScmPreferences preferences = getPreferences();
      String sWorkspace = _props.getWorkspace();
      history = doGitLogHistoryTree( preferences, sWorkspace, sLocalPath, 1 );
    }

    // A null or empty history leaves revisionInfo null, and callers such as doGetWorkingRevision
    // then use their own fallbacks.
    if( history != null && history.getCount() > 0 ) {
      List<Revision> head = history.getHead();
      // Relies on a history with a positive count having at least one head entry.
      Revision revision = head.get( 0 );
      if( revision != null ) {
        revisionInfo = new RevisionInfo( revision.getName(),
                                         revision.getDate(),
                                         revision.getAuthor(),
                                         revision.getComment() );
      }
    }
    // The case check runs on every call, including successful ones, and before the possibly null
    // result is returned.
    GitUtil.checkCaseSensitivity( sLocalPath, _preferences.getContext() );
    return revisionInfo;
  }


  @Override
  protected RevisionInfo getWorkingRevisionInfoFromCache( final String sLocalPath ) {
    // Only the full history is consulted here, not the base cache; null is returned when reads are
    // disabled, no full history exists, or the path has no working revision in it.
    if( _bEnableCacheRead ) {
      GitFullHistory gitHistory = getFullHistory();
      if( gitHistory != null ) {
        GitRevision gitRev = gitHistory.getWorkingRevision( sLocalPath );
        if( gitRev != null ) {
          return new RevisionInfo( gitRev.getName(),
                                   gitRev.getDate(),
                                   gitRev.getAuthor(),
                                   gitRev.getComment() );
        }
      }
    }
    return null;
  }


  @Override
  public String doGetBranchName( File file ) throws SourceControlException {
    // Falls back in order: the configured branch, git branch, git describe, and then "master" when
    // all of these are blank. The file argument does not affect the result.
    String sBranch = _props.getBranch();
    if( !UString.isEmptyTrimmed( sBranch ) ) {
      return sBranch;
    }
    sBranch = doGitBranch();
    if( !UString.isEmptyTrimmed( sBranch ) ) {
      return sBranch;
    }
    sBranch = doGitDescribe();
    if( !UString.isEmptyTrimmed( sBranch ) ) {
      return sBranch;
    }
    return "master"; //$NON-NLS-1$
  }


  private String doGitBranch() throws SourceControlException {
    // Runs in the workspace; the overload below also takes a run directory and is used for
    // submodules.
    GitBranch branchCmd = new GitBranch( _preferences, _props.getWorkspace() );
    return branchCmd.getBranch();
  }


  private String doGitBranch( String sRunDir ) throws SourceControlException {
    GitBranch branchCmd = new GitBranch( _preferences, _props.getWorkspace(), sRunDir );
    return branchCmd.getBranch();
  }


  private String doGitDescribe() throws SourceControlException {
    // Its output is used as a branch name only when both the property and git branch give nothing.
    GitDescribe descCmd = new GitDescribe( _preferences, _props.getWorkspace() );
    return descCmd.getBranch();
  }


  @Override
  public void resetCache() {
    // Also clears the ignored set and the full history, so the next status call reruns GitClean
    // and later history lookups rebuild from the manager.
    super.resetCache();
    _ignoredCache.clear();
    _fullHistoryManager.reset();
  }


  public static File getLocalFile( String sRepoPath, final String sWorkspace ) {
    // A path that overlaps or equals the workspace is used exactly as given.
    if( FileUtil.overlaps( sWorkspace, sRepoPath ) || FileUtil.samePath( sWorkspace, sRepoPath ) ) {
      return new File( sRepoPath );
    }
    // Only one leading separator is removed, so "/src/A.java" with workspace "/w" resolves to
    // /w/src/A.java.
    if( sRepoPath.startsWith( File.separator ) ) {
      sRepoPath = sRepoPath.substring( 1 );
    }

    // On Windows, an absolute path with a drive letter that is not under the workspace is returned
    // as is, because joining it to the workspace would produce a name like D:\w\C:\x. The warnings
    // log both forms.
    if( UArch.archIsWindows() && sRepoPath.contains( ":" ) ) { //$NON-NLS-1$
      File repoFile = new File( sRepoPath );
      if( repoFile.isAbsolute() ) {
        Logger.getLogger().warn( "Invalid filename would be created: " + new File( sWorkspace, sRepoPath ) ); //$NON-NLS-1$
        Logger.getLogger().warn( "Using : " + sRepoPath ); //$NON-NLS-1$
        return repoFile;
      }
    }

    return new File( sWorkspace, sRepoPath );
  }


  private static HistoryTree doGitLogHistoryTree( final IScmPreferences preferences,
                                                  final String sWorkspace,
                                                  final String sPath,
                                                  int limit ) throws SourceControlException {
    // Callers pass -1 for the full log or 1 for the latest entry. Only the first tree from the
    // returned map is used, and callers check it for null or an empty count.
    GitLog logCmd = new GitLog( preferences, sWorkspace, sPath, limit );
    Map<String, HistoryTree> map = logCmd.log();
    return UCollection.getFirstElement( map.values() );
  }


  /*
   * Marks files ignored by git as NOT_CONTROLLED in the given statuses and
   * returns the remaining files. The set of ignored paths is cached per workspace.
   */
  private File[] removeIgnored( File[] files, final FilesStatuses filesStatuses )
    throws SourceControlException {
    // The instanceof test means a cache miss, disabled reads, or any non-Set entry all lead to a
    // fresh GitClean query.
    Object ignored = _bEnableCacheRead
                                       ? _ignoredCache.getFromCache( _props.getWorkspace() )
                                       : null;
    if( ignored instanceof Set ) {
      @SuppressWarnings( "unchecked" )
      Set<File> ignoredPaths = (Set<File>)ignored;
      return removeIgnored( files, ignoredPaths, filesStatuses );
    }
    GitClean gitClean = new GitClean( getPreferences(), _props.getWorkspace() );
    Set<File> ignoredPaths = gitClean.getIgnored();
    // The fresh set is cached under the workspace only when writes are enabled, and all later
    // status calls share it until resetCache.
    if( _bEnableCacheWrite ) {
      _ignoredCache.addToCache( _props.getWorkspace(), ignoredPaths );
    }
    return removeIgnored( files, ignoredPaths, filesStatuses );
  }


  private File[] removeIgnored( File[] files,
                                final Collection<File> ignoredPaths,
                                final FilesStatuses filesStatuses ) {
    // An empty ignored set returns the input array itself, with no statuses added.
    if( ignoredPaths.isEmpty() ) {
      return files;
    }
    List<File> ignored = new ArrayList<File>();
    List<File> result = new ArrayList<File>();
    for( File file : files ) {
      // A file counts as ignored on an exact match or when FileUtil.overlaps pairs it with any
      // ignored path. Example: ignored {/w/out.log} and files [/w/out.log, /w/A.java] give out.log
      // a NOT_CONTROLLED status and return [/w/A.java].
      if( ignoredPaths.contains( file ) || overlaps( ignoredPaths, file ) ) {
        ignored.add( file );
      }
      else {
        result.add( file );
      }
    }
    if( !ignored.isEmpty() ) {
      // All ignored files are recorded in one addStatus call.
      filesStatuses.addStatus( ignored.toArray( new File[ignored.size()] ),
                               FileStatus.NOT_CONTROLLED );
    }
    return result.toArray( new File[result.size()] );
  }


  private GitFullHistory getFullHistory() {
    // Passing the write flag lets the manager decide whether it may build or store a history;
    // callers treat a null result as "no full history".
    return _fullHistoryManager.getFullHistory( _bEnableCacheWrite );
  }


  private static boolean overlaps( Collection<File> paths, File file ) {
    for( File path : paths ) {
      // Each ignored path is the first argument and the file the second; the scan stops at the
      // first match.
      if( FileUtil.overlaps( path.getAbsolutePath(), file.getAbsolutePath() ) ) {
        return true;
      }
    }
    return false;
  }


  // Git doesn't track empty directories, so a placeholder .gitignore is created.
  private static void checkEmptyDir( File directory ) throws SourceControlException {
    // Files and missing paths return immediately, so callers may pass any path.
    if( !directory.isDirectory() ) {
      return;
    }
    if( FileUtil.isEmpty( directory ) ) {
      try {
        // Runs only for an empty directory; an I/O failure is rethrown wrapped as
        // SourceControlException.
        new File( directory, ".gitignore" ).createNewFile(); //$NON-NLS-1$
      }
      catch( IOException e ) {
        throw new SourceControlException( e );
      }
    }
  }


  private static int execute( GitCommand cmd ) throws SourceControlException {
    // Returns the raw exit code without checking it, so each caller decides whether a non-zero
    // code matters.
    return cmd.executeCommand();
  }

}
