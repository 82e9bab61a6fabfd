/*
 * Runs source control operations on a Git working copy by building command objects (status, log,
 * diff, blame, add, commit, push, pull, fetch and others) on the configured workspace and
 * interpreting their results. Callers pass paths that are either absolute or relative to the
 * workspace, and local paths are resolved against that workspace root. Two caches are shared
 * across calls: ignored paths per workspace, read by batch status, and a per-file revision name
 * and author, filled from the history cache or a one-entry log and read by the controlled,
 * working-revision and last-author queries. Batch history and status split the files into groups
 * by parent directory and run one command per group under a progress wrapper that checks for
 * cancellation. resetCache clears both caches along with the base-class caches.
 */
package com.ellelia.xtest.scontrol.internal.git;

import com.ellelia.xtest.common.UArch;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.collections.UCollection;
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
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.ExplainedSourceControlException;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitAdd;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitBlame;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitBranch;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitCheckout;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitClean;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitCommand;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitCommit;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitConfig;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitDescribe;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitDiff;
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
import com.ellelia.xtest.scontrol.util.AbstractSourceControlCache;
import com.ellelia.xtest.scontrol.util.SourceControlCacheUtil;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Source control implementation for Git
 */
public class GitSourceControl extends AbstractSourceControl{

  /**
   * Git-specific repository settings: the workspace root used by every command, the remote URL,
   * and the flags that allow push after commit and pull on update.
   */
  private final GitRepositoryProperties _props;

  /**
   * Memory cache keyed by workspace path whose value is the Set of ignored Files reported by
   * GitClean; it is reused by every batch status call until resetCache.
   */
  private final AbstractSourceControlCache _ignoredCache;
  /**
   * Cache keyed by absolute file path whose values are RevisionInfo objects; workingRevision
   * writes to it only when cache writes are enabled.
   */
  private final AbstractSourceControlCache _workingRevisionCache;

  /**
   * Commit message doCheckin uses when the caller's comment is null, empty or only whitespace.
   */
  private static final String EMPTY_COMMIT = "Checking in files.";

  /**
   * The repository's properties must be GitRepositoryProperties, otherwise the cast throws
   * ClassCastException during construction.
   */
  GitSourceControl(final RepositoryDescription repository, final IScmPreferences prefs ) {
    super( repository, prefs );
    _props = (GitRepositoryProperties)repository.getRepositoryProperties();
    
    _ignoredCache = SourceControlCacheUtil.newMemoryCache( -1 );
    _workingRevisionCache = SourceControlCacheUtil.newCache( this, prefs.getContext(), "working_revision" );
  }
  
  @Override
  public boolean isUseAnnotateToComputeChangedLines() {
    return true;
  }

  /**
   * Checks the connection in two stages: a status command in the workspace must exit with 0, and
   * then, only when a non-blank URL is configured, ls-remote for "master" on that URL must also
   * exit with 0. A blank URL skips the remote check entirely.
   */
  @Override
  protected void doCheckConnection() throws SourceControlException {
    GitRepositoryProperties props = (GitRepositoryProperties)getProperties();
    String sWorkspace = props.getWorkspace();
    GitStatus statusCmd = new GitStatus( _preferences, sWorkspace, new File( sWorkspace ) );
    if( 0 != statusCmd.executeCommand() ) {
      String sMessage = NLS.getFormatted( com.ellelia.xtest.scontrol.ui.Messages.WORKSPACE_READ_FAIL, props.getWorkspace() );
      throw new ExplainedSourceControlException( sMessage );
    }

    String url = props.getURL();
    if( UString.isNonEmptyTrimmed( url ) ) {
      GitLsRemote ls = new GitLsRemote( _preferences, url, "master" );
      if( ls.executeCommand() != 0 ) {
        throw new ExplainedSourceControlException( String.valueOf( com.ellelia.xtest.scontrol.ui.Messages.TEST_CONNECTION_IO_EXCEPTION ) + ' ' + url );
      }
    }
  }

  /**
   * A relative path is resolved against the workspace before the lookup. The revision cache is
   * only read here, never written; a cache miss or any other cached name falls through to a
   * single-file status query.
   */
  @Override
  protected boolean doIsControlled(final String sMixedPath) throws SourceControlException {
    File file = new File( sMixedPath );
    if( !file.isAbsolute() ) {
      file = new File( _props.getWorkspace(), sMixedPath );
    }

    final RevisionInfo rev = workingRevisionFromCache( file.getAbsolutePath() );
    if( rev != null && "0000000000000000000000000000000000000000".equals( rev.getName() ) ) {
      // a cached null revision means the file is not controlled, no need to query the repository
      return false;
    }
    final IFileStatus status = doGetStatus( file );
    return status.isControlled();
  }

  /**
   * Every path reports as editable, which matches doSetEditable doing nothing.
   */
  @Override
  protected boolean doIsEditable(final String sLocarealPath) throws SourceControlException {
    return true;
  }

  @Override
  protected void doSetEditable(final String sLocalPath, final String sComment) throws SourceControlException {
    // git has no state of being locked
  }

  /**
   * In non-recursive mode, lists the directory's direct children from the disk, untracked ones
   * included, skipping internal Git directories and returning workspace-relative paths; a path
   * that is not a directory yields an empty array. In recursive mode, the listing comes from Git
   * itself via GitListFiles.
   */
  @Override
  protected String[] doListFiles(final String sMixedPath, final boolean bRecursive) throws SourceControlException {
    final String sWorkspace = _props.getWorkspace();
    final File dir = getLocalFile( sMixedPath, sWorkspace );
    if( !bRecursive ) {
      if( !dir.isDirectory() ) {
        return UString.EMPTY;
      }
      List<String> result = new ArrayList<>();
      for( File file : dir.listFiles() ) {
        if( !GitUtil.isInternalGitDir( file.getAbsolutePath() ) ) {
          String repPath = SourceControlUtil.getRelativePath( file.getAbsolutePath(), sWorkspace, true );
          result.add( repPath );
        }
      }

      return UString.toArray( result );
    }
    else {
      final GitListFiles ls = new GitListFiles( getPreferences(), sWorkspace, dir );
      return ls.list();
    }
  }

  @Override
  protected String doGetRepositoryPath( final String sLocalPath ) throws SourceControlException {
    // A null result means the local path could not be made relative to the workspace, which is
    // reported as an exception that includes both paths.
    String path = SourceControlUtil.getRelativePath( sLocalPath, _props.getWorkspace(), true );
    if( path == null ) {
      throw new SourceControlException( "Failed to get repository path for file: " + sLocalPath +
        ". Workspace Root=" + _props.getWorkspace() );
    }
    return path;
  }

  /**
   * A blank comment is replaced by the default message. An empty directory first gets a
   * placeholder file so that there is content to commit. The commit runs before the push, and the
   * push runs only when the repository allows pushing.
   */
  @Override
  protected void doCheckin(final String sLocalPath, String sComment) throws SourceControlException {
    final File file = new File( sLocalPath );
    if( UString.isEmptyTrimmed( sComment ) ) {
      sComment = EMPTY_COMMIT;
    }
    checkEmptyDir( file );
    execute( new GitCommit( getPreferences(), _props.getWorkspace(), sLocalPath, sComment ) );
    if( _props.allowPush() ) {
      execute( new GitPush( getPreferences(), _props.getWorkspace() ) );
    }
  }

  /**
   * For a bare repository, this only fetches each name returned by the remote command and returns,
   * so it skips both the checkout and the pull. Otherwise it optionally runs checkout on the path
   * and then pulls when allowed.
   */
  @Override
  protected void doUpdate( final String sLocalPath, final boolean bOverwriteLocalModifications ) throws SourceControlException {
    GitConfig configCmd = new GitConfig( getPreferences(), _props.getWorkspace(), "core.bare" );
    String out = configCmd.config();
    // A missing config value counts as not bare; Boolean.valueOf yields true only for "true" in
    // any letter case, so output such as "yes" also counts as not bare.
    boolean bare = out == null ? false : Boolean.valueOf( out.trim() ).booleanValue();
    if( bare ) {
      GitRemote remoteCmd = new GitRemote( getPreferences(), _props.getWorkspace() );
      List<String> remotes = remoteCmd.remotes();
      for( String branch : remotes ) {
        GitFetch fetch = new GitFetch( getPreferences(), _props.getWorkspace(), branch );
        execute( fetch );
      }
      return;
    }

    // The checkout runs before the pull, so the path is reset before any remote changes are
    // merged.
    if( bOverwriteLocalModifications ) {

      execute( new GitCheckout( getPreferences(), _props.getWorkspace(), null, sLocalPath ) );
    }
    if( _props.allowPull() ) {
      execute( new GitPull( getPreferences(), _props.getWorkspace() ) );
    }
  }

  /**
   * Logs the underlying message and rethrows it as an explained exception with a localized text
   * naming the path and revision, keeping the original as the cause.
   */
  @Override
  protected void doUpdateToStream( final String sRepositoryPath, final String sRevision, final OutputStream out ) throws SourceControlException {
    try{
      getContents( getPreferences(), _props.getWorkspace(), sRepositoryPath, sRevision, out );
    }
    catch( final SourceControlException e ){
      Logger.getLogger().warn( e.getMessage() );
      String sMessage = NLS.getFormatted( Messages.GIT_SHOW_NOTE, sRepositoryPath, sRevision );
      throw new ExplainedSourceControlException( sMessage, e );
    }
  }

  /**
   * Static so that it can be used without an instance; it streams the output of the show command
   * for the given revision into out and wraps any IOException from the copy as a
   * SourceControlException.
   */
  static void getContents( final IScmPreferences prefs, final String sWorkspace, final String sRepositoryPath, final String sRevision, final OutputStream out ) throws SourceControlException {
    try{
      final GitShowFile showCmd = new GitShowFile( prefs, sWorkspace, sRevision, sRepositoryPath );
      final InputStream in = showCmd.show();
      IOUtils.copy( in, out );
    }
    catch( IOException ioe ){
      throw new SourceControlException( ioe );
    }
  }

  /**
   * Stages the path and then commits it through the base-class checkin, so adding a file also
   * commits it. An empty directory gets a placeholder file first, because Git does not track empty
   * directories.
   */
  @Override
  protected void doAdd( final String sLocalPath, final String sComment ) throws SourceControlException {
    final File file = new File( sLocalPath );
    checkEmptyDir( file );
    execute( new GitAdd( getPreferences(), _props.getWorkspace(), sLocalPath ) );
    checkin( file, sComment );
  }

  /**
   * The bRecursive flag is ignored, since adding a directory path in Git always covers its whole
   * contents.
   */
  @Override
  protected void doAddDir( final String sLocalPath, final String sComment, final boolean bRecursive ) throws SourceControlException {
    // no separate operation for dirs in Git, should be always recursive
    doAdd( sLocalPath, sComment );
  }

  /**
   * Only a controlled path is removed with git rm, where a non-zero exit throws before anything
   * else happens, and then committed. In every case that does not throw, the file or directory is
   * then deleted from disk recursively, uncontrolled ones included.
   */
  @Override
  protected void doRemove( final String sLocalPath, final String sComment ) throws SourceControlException {
    final File file = new File( sLocalPath );
    if( getStatus( file ).isControlled() ) {
      executeOrFail( new GitRm( getPreferences(), _props.getWorkspace(), sLocalPath ) );
      checkin( file, sComment );
    }

    FileUtil.recursiveDelete( file );
  }

  @Override
  protected String doGetWorkingRevision(final String sLocalPath) throws SourceControlException {
    final RevisionInfo workingRevision = workingRevision( sLocalPath);
    // When no revision is found, this returns the same all-zero name that doIsControlled checks
    // for.
    return workingRevision != null ? workingRevision.getName() : "0000000000000000000000000000000000000000";
  }

  @Override
  protected String doGetLastAuthor( File file ) throws SourceControlException{
    final RevisionInfo workingRevision = workingRevision( file.getAbsolutePath() );
    // Without a revision from the log, the author comes from the base-class lookup.
    return workingRevision != null ? workingRevision.getAuthor() : super.doGetLastAuthor( file );
  }

  @Override
  protected List<Difference> doDiff( final String sLocalPath ) throws SourceControlException {
    return doDiff( sLocalPath, null );
  }

  @Override
  protected List<Difference> doDiff( final String sLocalPath, final Revision revision ) throws SourceControlException {
    return doDiff( sLocalPath, revision, null );
  }

  /**
   * The other two doDiff overloads delegate here and pass null for the revisions they lack; for
   * example, doDiff(path) reaches this method with both sRev1 and sRev2 null.
   */
  @Override
  protected List<Difference> doDiff( final String sMixedPath, final Revision rev1, final Revision rev2 ) throws SourceControlException {
    final String sRev1 = rev1 == null ? null : rev1.getName();
    final String sRev2 = rev2 == null ? null : rev2.getName();

    final GitDiff diffCmd = new GitDiff( getPreferences(), _props.getWorkspace(), sMixedPath, sRev1, sRev2, true);
    return diffCmd.diff();
  }

  /**
   * Runs one log for the path and keeps the first tree in the returned map. A null or zero-count
   * result throws, so callers never receive an empty history.
   */
  @Override
  protected HistoryTree doGetHistory( final String sMixedPath) throws SourceControlException {
    GitLog logCmd = new GitLog( getPreferences(), _props.getWorkspace(), sMixedPath, -1);
    Map<String, HistoryTree> map = logCmd.log();
    HistoryTree history = UCollection.getFirstElement( map.values() );
    if( history == null || history.getCount() == 0 ) {
      throw new SourceControlException( "File doesn't exist or has no (git log) history: " + sMixedPath );
    }
    return history;
  }

  /**
   * Only the first path is checked: if it is relative, the base-class implementation handles the
   * whole array. Absolute paths are grouped by parent directory and logged with one command per
   * group.
   */
  @Override
  protected Map<String, HistoryTree> doGetHistory( final String[] asMixedPaths, final IProgressMonitor monitor ) throws SourceControlException, InterruptedException {
    Map<String, HistoryTree> result = new HashMap<>();
    if( asMixedPaths.length == 0 ) {
      return result;
    }

    if( ! new File( asMixedPaths[0] ).isAbsolute() ) {
      return super.doGetHistory( asMixedPaths, monitor );
    }

    ProgressWrapper progress = new ProgressWrapper( monitor, this, 2, asMixedPaths.length );

    // Maps each File back to the exact string the caller passed, so that results are keyed by the
    // caller's own spelling. Because File equality compares pathnames, a log entry whose
    // workspace-joined path is spelled differently finds no match here and is dropped.
    Map<File, String> fileToOrigPath = new HashMap<>();

    for( String sPath : asMixedPaths ) {
      fileToOrigPath.put( new File( sPath ), sPath );
    }

    try{

      GroupedFileArrayIterator iterator = new GroupedFileArrayIterator( asMixedPaths );
      iterator.setGroupByParentDir( true );

      while( iterator.hasNext() ) {
        final File[] aRequestArray = iterator.next();
        if( aRequestArray.length == 0 ) {
          continue;
        }

        progress.checkCancel();
        progress.startWork( aRequestArray.length );

        GitLog logCmd = new GitLog( getPreferences(), _props.getWorkspace(), aRequestArray, -1);
        Map<String, HistoryTree> history = logCmd.log();

        for( Map.Entry<String, HistoryTree> entry : history.entrySet() ) {

          // A null key cannot be resolved to a file, so the entry is logged as a warning and
          // skipped instead of failing the whole batch.
          if( entry.getKey() == null ) {
            Logger.getLogger().warn( "GitLog should not return null entry in this case" );
            continue;
          }

          File file = new File( _props.getWorkspace(), entry.getKey() );
          String sOrigPath = fileToOrigPath.get( file );

          // Log entries that match none of the requested paths are left out of the result.
          if( sOrigPath != null ) {
            result.put( sOrigPath, entry.getValue() );
          }
        }

        progress.finishWork();
      }
    }finally{
      // Runs in finally so the progress wrapper is closed even when cancellation or a command
      // failure ends the loop early.
      progress.done();
    }

    return result;
  }

  @Override
  protected FileAnnotations doGetAnnotations( final String sLocalPath) throws SourceControlException {
    final GitBlame blameCmd = new GitBlame( getPreferences(), _props.getWorkspace(), sLocalPath );
    return blameCmd.blame();
  }

  /**
   * Ignored files are removed first and recorded as NOT_CONTROLLED in the result. The remaining
   * files are grouped by parent directory, one status command runs per group, and each group's
   * statuses are merged into the same result.
   */
  @Override
  protected FilesStatuses doGetStatus( File[] aFiles, IProgressMonitor monitor ) throws SourceControlException, InterruptedException {
    FilesStatuses result = new FilesStatuses();
    if (0 == aFiles.length) {
      return result;
    }
    aFiles = removeIgnored(aFiles, result);

    ProgressWrapper progress = new ProgressWrapper( monitor, this, 6, aFiles.length );

    try{

      GroupedFileArrayIterator iterator = new GroupedFileArrayIterator( aFiles );
      iterator.setGroupByParentDir( true );

      while( iterator.hasNext() ) {
        final File[] aRequestArray = iterator.next();
        if( aRequestArray.length == 0 ) {
          continue;
        }

        progress.checkCancel();
        progress.startWork( aRequestArray.length );
        final GitStatus statusCmd = new GitStatus( getPreferences(), _props.getWorkspace(), aRequestArray );
        final FilesStatuses statuses = statusCmd.status();

        result.addAll( statuses );

        progress.finishWork();
      }
    }
    finally{
      progress.done();
    }

    return result;
  }

  /**
   * Tries the branch command first and, when it yields nothing, falls back to describe; if both
   * yield blank output, the name defaults to "master".
   */
  @Override
  public String doGetBranchName( File file ) throws SourceControlException {
    GitBranch branchCmd = new GitBranch( _preferences, _props.getWorkspace() );
    String sBranch = branchCmd.getBranch();
    if( UString.isEmptyTrimmed( sBranch ) ) {
      GitDescribe descCmd = new GitDescribe( _preferences, _props.getWorkspace() );
      sBranch = descCmd.getBranch();
    }
    if( UString.isEmptyTrimmed( sBranch ) ) {
      sBranch = "master";
    }

    return sBranch;
  }

  @Override
  public void resetCache() {
    super.resetCache();
    _ignoredCache.clear();
    _workingRevisionCache.clear();
  }

  /**
   * When the repository path neither overlaps nor equals the workspace, it is treated as relative:
   * one leading separator is stripped and the rest is joined to the workspace, so "src/A.java"
   * with workspace "/ws" becomes "/ws/src/A.java". Otherwise the path is used as given.
   */
  public static File getLocalFile(final String sRepoPath, final String sWorkspace) {
    if( !FileUtil.overlaps( sWorkspace, sRepoPath ) && !FileUtil.samePath( sWorkspace, sRepoPath ) ) {
      String repoPath = sRepoPath;

      if( repoPath.startsWith( File.separator ) ) {
        repoPath = repoPath.substring( 1 );
      }

      // On Windows, a path containing a colon that is absolute on its own would produce an invalid
      // name if joined to the workspace, so it is returned unchanged and a warning is logged.
      if( UArch.archIsWindows() && repoPath.contains( ":" ) ) {

        final File repoFile = new File( repoPath );
        if( repoFile.isAbsolute() ) {
          Logger.getLogger().warn( "Invalid filename would be created: " + new File(sWorkspace, repoPath) );
          Logger.getLogger().warn( "Using : " + repoPath );
          return repoFile;
        }
      }
      return new File( sWorkspace, repoPath );
    }
    else {
      return new File( sRepoPath );
    }
  }

  /**
   * Returns null when cache reads are disabled, when the path has no entry, or when the cached
   * value is not a RevisionInfo.
   */
  private RevisionInfo workingRevisionFromCache( final String sPath ) {
    if( _bEnableCacheRead ) {
      final Object revision = _workingRevisionCache.getFromCache( sPath );
      if( revision instanceof RevisionInfo ) {
        return (RevisionInfo)revision;
      }
    }
    return null;
  }

  /**
   * Looks in three places in order: the revision cache, the base-class history cache, and then a
   * log limited to one entry. The first head revision supplies both the name and the author. The
   * result is null when no history is found, and it is cached only when writes are enabled and the
   * name is non-empty.
   */
  private RevisionInfo workingRevision( final String sPath ) throws SourceControlException {

    RevisionInfo rev = workingRevisionFromCache( sPath );
    if( rev != null ) {
      return rev;
    }

    HistoryTree history = _historyCache.get( sPath );
    if( history == null ) {
      GitLog logCmd = new GitLog( getPreferences(), _props.getWorkspace(), sPath, 1);
      Map<String, HistoryTree> map = logCmd.log();
      history = UCollection.getFirstElement( map.values() );
    }

    if( history != null && history.getCount() > 0 ) {
      List<Revision> head = history.getHead();
      final Revision revision = head.get( 0 );
      rev = new RevisionInfo(revision.getName(), revision.getAuthor() );
      if( _bEnableCacheWrite && UString.isNonEmpty( rev.getName() ) ) {
        _workingRevisionCache.addToCache( sPath, rev );
      }
    }
    return rev;
  }

  /**
   * The ignored set for the workspace is computed once through GitClean and cached, so later
   * status calls reuse it until resetCache clears it or cache reads are disabled.
   */
  private File[] removeIgnored(final File[] files, final FilesStatuses filesStatuses) throws SourceControlException {
    Object ignored = _bEnableCacheRead ? _ignoredCache.getFromCache( _props.getWorkspace() ) : null;
    if( ignored instanceof Set ) {
      @SuppressWarnings( "unchecked" )
      Set<File> ignoredPaths = (Set<File>)ignored;
      return removeIgnored( files, ignoredPaths, filesStatuses );
    }
    final GitClean gitClean = new GitClean( getPreferences(), _props.getWorkspace() );
    final Set<File> ignoredPaths = gitClean.getIgnored();
    if( _bEnableCacheWrite ) {
      _ignoredCache.addToCache( _props.getWorkspace(), ignoredPaths );
    }
    return removeIgnored( files, ignoredPaths, filesStatuses );
  }

  /**
   * A file counts as ignored when it is itself in the set or overlaps any ignored path, for
   * example when it lies inside an ignored directory. With an empty set, the input array is
   * returned unchanged and no statuses are added.
   */
  private File[] removeIgnored( final File[] files, final Collection<File> ignoredPaths, final FilesStatuses filesStatuses ) {
    if( ignoredPaths.isEmpty() ) {
      return files;
    }

    List<File> ignored = new ArrayList<>();
    List<File> result = new ArrayList<>();
    for( File file : files ) {
      if( ignoredPaths.contains( file ) || overlaps( ignoredPaths, file ) ) {
        ignored.add( file );
      }
      else {
        result.add( file );
      }
    }
    if( !ignored.isEmpty() ) {
      filesStatuses.addStatus( ignored.toArray( new File[ignored.size()] ), FileStatus.NOT_CONTROLLED );
    }
    return result.toArray( new File[result.size()] );
  }

  private static boolean overlaps(final Collection<File> paths, final File file) {

    for( File path : paths ) {
      if( FileUtil.overlaps( path.getAbsolutePath(), file.getAbsolutePath() ) ) {
        return true;
      }
    }

    return false;
  }

  /**
   * Files and non-empty directories are left untouched. An empty directory gets an empty
   * .gitignore file so that Git, which does not track empty directories, has something to add.
   */
  private static void checkEmptyDir(final File directory) throws SourceControlException {
    if( !directory.isDirectory() ) {
      return;
    }

    if( FileUtil.isEmpty( directory ) ) {
      try{
        new File( directory, ".gitignore" ).createNewFile();
      }catch( final IOException e ){
        throw new SourceControlException( e );
      }
    }
  }

  /**
   * Returns the command's exit code without checking it, so a failure must be handled by the
   * caller.
   */
  private static int execute(final GitCommand cmd) throws SourceControlException {
    return cmd.executeCommand();
  }

  /**
   * Turns any non-zero exit code into a SourceControlException whose message includes that code.
   */
  private static void executeOrFail(final GitCommand cmd) throws SourceControlException {
    final int exitCode = execute( cmd );
    if( exitCode != 0 ) {
      throw new SourceControlException( "Git command failed with exit code " + exitCode );
    }
  }

  /**
   * Immutable pair of a revision name and its author, stored as the value type in the
   * working-revision cache.
   */
  private static final class RevisionInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    final private String _name;
    final private String _author;

    private RevisionInfo( final String name, final String author ) {
      _name = name;
      _author = author;
    }

    private String getName(){
      return _name;
    }

    private String getAuthor(){
      return _author;
    }
  }

}
