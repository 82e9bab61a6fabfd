/*
 * Implements source control over Subversion by turning each abstract hook of AbstractSourceControl
 * into one or more svn command objects (info, status, list, log, diff, annotate, cat, add, commit,
 * update, revert, remove) and converting their output into the shared API types. Paths come in
 * three forms, local working-copy paths, repository-relative paths and URLs; isRepositoryPath and
 * resolvePath decide which form a string is and turn repository paths into URLs before a command
 * runs. SVNInfo results are kept in _infoCache, gated by the superclass flags _bEnableCacheRead
 * and _bEnableCacheWrite, and both resetCache overloads clear it together with SVNLog's caches.
 * Batch operations group files with GroupedFileArrayIterator and run one command per group,
 * reporting through ProgressWrapper, which also checks for cancellation.
 */
package com.ellelia.xtest.scontrol.internal.svn;

import com.ellelia.xtest.common.FileTree;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.AbstractSourceControl;
import com.ellelia.xtest.scontrol.GroupedFileArrayIterator;
import com.ellelia.xtest.scontrol.GroupedPathArrayIterator;
import com.ellelia.xtest.scontrol.ProgressWrapper;
import com.ellelia.xtest.scontrol.RepositoryPath;
import com.ellelia.xtest.scontrol.api.Difference;
import com.ellelia.xtest.scontrol.api.FileAnnotations;
import com.ellelia.xtest.scontrol.api.FilesStatuses;
import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.IFileStatus;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.Change;
import com.ellelia.xtest.scontrol.api.extensions.ExplainedSourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.ISourceControl2;
import com.ellelia.xtest.scontrol.api.extensions.ListFilesResult;
import com.ellelia.xtest.scontrol.internal.SCProfiler;
import com.ellelia.xtest.scontrol.internal.SourceControlMemoryCache;
import com.ellelia.xtest.scontrol.internal.svn.cmd.SVNAdd;
import com.ellelia.xtest.scontrol.internal.svn.cmd.SVNAnnotate;
import com.ellelia.xtest.scontrol.internal.svn.cmd.SVNBatchStatus;
import com.ellelia.xtest.scontrol.internal.svn.cmd.SVNCat;
import com.ellelia.xtest.scontrol.internal.svn.cmd.SVNCommit;
import com.ellelia.xtest.scontrol.internal.svn.cmd.SVNDiff;
import com.ellelia.xtest.scontrol.internal.svn.cmd.SVNDiffPaths;
import com.ellelia.xtest.scontrol.internal.svn.cmd.SVNInfo;
import com.ellelia.xtest.scontrol.internal.svn.cmd.SVNList;
import com.ellelia.xtest.scontrol.internal.svn.cmd.SVNLog;
import com.ellelia.xtest.scontrol.internal.svn.cmd.SVNRemove;
import com.ellelia.xtest.scontrol.internal.svn.cmd.SVNRevert;
import com.ellelia.xtest.scontrol.internal.svn.cmd.SVNStatus;
import com.ellelia.xtest.scontrol.internal.svn.cmd.SVNUpdate;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Source control backed by SVN command line tools.
 * <br><br>
 * Internal use only.
 */
public class SVNSourceControl extends AbstractSourceControl implements ISourceControl2 {

  /**
   * Cache of SVNInfo.Info objects: getInfo keys entries by the exact string it was asked for,
   * getInfos by the URL that svn reports, and both resetCache overloads clear it.
   */
  private final SourceControlMemoryCache _infoCache = new SourceControlMemoryCache( false,
                                                                                    500 );

  /**
   * Create a new source control object for SVN repository.
   *
   * @param reposDescription Information about repository.
   * @param preferences IScmPreferences model object carrying .scoptions settings
   */
  public SVNSourceControl(
                           RepositoryDescription reposDescription,
                           IScmPreferences preferences ) {
    super( reposDescription, preferences );
  }

  /**
   * @see com.ellelia.xtest.scontrol.api.SourceControl#resetCache()
   */
  @Override
  public void resetCache() {
    // All three caches are dropped so that every later query runs svn again rather than returning
    // results from before the reset.
    super.resetCache();
    SVNLog.resetCaches();
    _infoCache.clear();
  }

  /**
   * @see com.ellelia.xtest.scontrol.AbstractSourceControl#resetCache(java.lang.String)
   */
  @Override
  protected void resetCache( String sLocalPath ) {
    // Only this path's info entry is removed, but SVNLog's caches are cleared in full, because
    // SVNLog offers only a global reset here.
    super.resetCache( sLocalPath );
    SVNLog.resetCaches();
    _infoCache.removeEntry( sLocalPath, true );
  }


  /* (non-Javadoc)
   * @see com.ellelia.xtest.scontrol.api.extensions.ISourceControl2#isUseAnnotateToComputeChangedLines()
   */
  @Override
  public boolean isUseAnnotateToComputeChangedLines() {
    // Always true for SVN, which tells callers of the extension interface to compute changed lines
    // from annotations.
    return true;
  }

  /**
   * @see com.ellelia.xtest.scontrol.api.SourceControl#checkConnection()
   */
  @Override
  protected void doCheckConnection() throws SourceControlException {
    // Runs svn info against the configured repository root URL with the stored credentials. Any
    // non-blank stderr output counts as a failed connection and becomes the exception message,
    // even if svn also printed info.
    SVNURL url = ((SVNRepositoryProperties)this.getProperties()).getURL();

    SVNInfo info = new SVNInfo( url.getURL(), getUser(), getPassword(), _preferences );
    info.getInfo();

    String sError = info.getStdErr();
    if( UString.isNonEmptyTrimmed( sError ) ) {
      throw new SourceControlException( sError );
    }
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.scontrol.AbstractSourceControl#doCompareWithBranch(java.io.File, java.lang.String, com.ellelia.xtest.common.api.progress.IProgressMonitor)
   */
  @Override
  protected List<Change> doCompareWithBranch(
                                              File dir,
                                              String sTargetBranch,
                                              IProgressMonitor monitorParam )
  throws SourceControlException, InterruptedException {
    // Counts the whole comparison as one unit of work. The checkCancel calls between the slow svn
    // steps let a cancel stop the comparison before the next command runs.
    ProgressWrapper progress = new ProgressWrapper( monitorParam, this, 7, 1 );
    progress.checkCancel();
    progress.startWork( 1 );

    try {
      // The working-copy directory's own URL is the base for every later mapping. If svn gives no
      // URL, the result is an empty list and only a warning is logged, not an error.
      final SVNInfo.Info rootInfo = getInfo( dir.getAbsolutePath() );
      final String sDirUrl = rootInfo.getURL();

      if( sDirUrl == null ) {
        Logger.getLogger().warn( MessageFormat.format( "Cannot get svn url for:{0}",
                                                       dir.getAbsolutePath() ) );
        return Collections.emptyList();
      }

      progress.checkCancel();

      // With no target branch given, the parent branch is derived from the directory's info. If
      // that also fails, the user gets an explained exception that names the current branch.
      if( UString.isEmpty( sTargetBranch ) ) {
        final SVNRepositoryCredentials creds = (SVNRepositoryCredentials)getCredentials();
        sTargetBranch = SVNCompareBranchUtil.getParentBranch( creds, getPreferences(), rootInfo );
        if( UString.isEmpty( sTargetBranch ) ) {
          final String sCurrentBranch = SVNCompareBranchUtil.getBranchFromUrl( sDirUrl );
          throw new ExplainedSourceControlException( NLS.getFormatted( Messages.SVNSourceControl_CannotDetermineParentBranch,
                                                                       sCurrentBranch ) );
        }
      }

      // Maps the same directory onto the target branch, so the diff compares like with like, for
      // example the trunk folder against the matching folder of the target branch.
      final String sTargetDirUrl = SVNCompareBranchUtil.getUrlForBranch( this, sDirUrl,
                                                                         sTargetBranch );
      if( sTargetDirUrl == null ) {
        Logger.getLogger().warn( MessageFormat.format( "Cannot get target branch url for:{0}",
                                                       sDirUrl ) );
        return Collections.emptyList();
      }
      progress.checkCancel();
      // Compares the two URLs on the server, not the working copy, so local uncommitted edits do
      // not show up in the result.
      final SVNDiffPaths diffCmd = new SVNDiffPaths( sDirUrl, sTargetDirUrl, getUser(),
                                                     getPassword(), getPreferences() );
      final List<SVNDiffPaths.DiffInfoContainer> diff = diffCmd.diff();

      progress.checkCancel();

      final List<Change> changes = new ArrayList<Change>( diff.size() );

      // Each diff entry is mapped from the target branch URL back to the local branch URL, then
      // made relative to the directory URL, then joined to the local directory. Entries that fail
      // either mapping are skipped with a warning. A modification value other than deleted, added
      // or modified adds no change.
      for( final SVNDiffPaths.DiffInfoContainer diffInfoContainer : diff ) {
        final String sLocalUrl = SVNCompareBranchUtil.getLocalFileUrl( sDirUrl,
                                                                       diffInfoContainer.sUrl );
        if( sLocalUrl == null ) {
          Logger.getLogger().warn( "Cannot determine local url for: " + diffInfoContainer.sUrl );
          continue;
        }

        final String sRelativePath = getRelativePath( sDirUrl, sLocalUrl );
        if( sRelativePath == null ) {
          continue;
        }

        final File localFile = new File( dir.getAbsolutePath() + "/" + sRelativePath );

        if( SVNDiffPaths.Modification.deleted == diffInfoContainer.modification ) {
          SVNCompareBranchUtil.addDeletedChange( changes, diffInfoContainer.sUrl, sLocalUrl,
                                                 localFile );
          continue;
        }
        if( SVNDiffPaths.Modification.added == diffInfoContainer.modification ) {
          SVNCompareBranchUtil.addAddedChange( changes, sLocalUrl, localFile );
          continue;
        }
        if( SVNDiffPaths.Modification.modified == diffInfoContainer.modification ) {
          SVNCompareBranchUtil.addModifiedChange( changes, diffInfoContainer.sUrl, sLocalUrl,
                                                  localFile );
          continue;
        }
      }

      progress.checkCancel();

      // The list returned by fillRevisions is what the caller gets, so revision data added there
      // is part of the result.
      final List<Change> finalResult = SVNCompareBranchUtil.fillRevisions( changes, this );

      progress.finishWork();

      return finalResult;
    } catch( UnsupportedEncodingException e ) {
      // Raised by the URL handling in the branch utilities; it is wrapped so that callers only
      // deal with SourceControlException.
      throw new SourceControlException( e );
    } finally {
      // Runs on every exit, including the early empty-list returns and any exception, so the
      // monitor is always closed.
      progress.done();
    }

  }

  private static String getRelativePath( String sDirUrl,
                                         String sFileUrl ) {
    if( !sFileUrl.startsWith( sDirUrl ) ) {
      Logger.getLogger().warn( MessageFormat.format( "Got strange path={0} which does not start with={1}",
                                                     sFileUrl,
                                                     sDirUrl ) );
      return null;
    }
    if( sFileUrl.length() == sDirUrl.length() ) {
      Logger.getLogger().warn( MessageFormat.format( "Got strange path={0} which does not start with={1}",
                                                     sFileUrl,
                                                     sDirUrl ) );
      return null;
    }
    int len;
    if( sDirUrl.endsWith( "/" ) ) {
      len = sDirUrl.length();
    } else {
      len = sDirUrl.length() + 1;
    }
    return sFileUrl.substring( len );
  }

  @Override
  protected boolean doIsControlled( String sPath )
    throws SourceControlException {

    // Repository paths are checked with a non-recursive svn list on their URL: success means
    // controlled, and any SourceControlException means not controlled. Local paths need an info
    // URL and a schedule other than "add", so a file that is only scheduled for addition counts as
    // not controlled. Failures on both routes give false instead of an exception.
    boolean bControlled = false;

    if( isRepositoryPath( sPath ) ) {
      SVNList list = new SVNList(
                                  createURL( sPath ), false,
                                  getUser(), getPassword(), getPreferences() );
      try {
        list.list();
        bControlled = true;
      } catch( SourceControlException e ) {
        bControlled = false;
      }
    } else {
      try {
        SVNInfo.Info info = getInfo( sPath );
        if( (info != null) && (info.getURL() != null) ) {
          bControlled = !"add".equals( info.getSchedule() );
        }
      } catch( SourceControlException e ) {
        bControlled = false;
      }
    }

    log( "isControlled", sPath, bControlled );

    return bControlled;
  }

  protected boolean doIsModified( String sPath )
    throws SourceControlException {

    // Runs one uncached svn status per call, so looping over many files with this method costs one
    // process each; doGetStatus batches the same work by directory.
    SVNStatus statusCmd = new SVNStatus( sPath, getUser(), getPassword(), getPreferences() );
    SVNStatus.Status status = statusCmd.getStatus();

    boolean bModified = status.isModified();
    log( "isModified", sPath, bModified );

    return bModified;
  }

  /**
   * @see com.ellelia.xtest.scontrol.AbstractSourceControl#doGetStatus(File[],com.ellelia.xtest.common.api.progress.IProgressMonitor)
   */
  @Override
  protected FilesStatuses doGetStatus( File[] aFiles,
                                       IProgressMonitor monitor )
    throws SourceControlException, InterruptedException {

    // An empty array returns an empty result without touching the progress monitor.
    FilesStatuses result = new FilesStatuses();
    if( aFiles.length == 0 ) {
      return result;
    }

    ProgressWrapper progress = new ProgressWrapper( monitor, this, 6, aFiles.length );
    try {
      GroupedFileArrayIterator iterator = new GroupedFileArrayIterator( aFiles );
      while( iterator.hasNext() ) {
        File[] aRequestArray = iterator.next();
        if( aRequestArray.length == 0 ) {
          continue;
        }

        progress.checkCancel();
        progress.startWork( aRequestArray.length );

        // One batch status command runs for the whole group, and the first file's parent is passed
        // as the directory for all of them.
        SVNBatchStatus statusCmd =
          new SVNBatchStatus( aRequestArray[0].getParent(), aRequestArray, getUser(),
                              getPassword(), getPreferences() );
        Map<File, SVNFileStatus> map = statusCmd.getStatuses();

        // Every requested file gets a status: files missing from svn's answer are recorded as
        // uncontrolled, so callers never see a gap.
        for( File file : aRequestArray ) {
          IFileStatus status = map.get( file );
          if( status == null ) {
            status = SVNFileStatus.createUncontrolled();
          }

          result.addStatus( file, status );
        }

        progress.finishWork();
      }
    } finally {
      progress.done();
    }

    return result;
  }

  @Override
  protected File[] doExcludeIgnored( File[] afFiles, IProgressMonitor progress )
    throws SourceControlException, InterruptedException {

    // An empty input is returned as the same array instance.
    if( afFiles.length == 0 ) {
      return afFiles;
    }

    List<File> notIgnoredResult = new ArrayList<File>( afFiles.length );
    ProgressWrapper progressWrapper = new ProgressWrapper( progress, this, 4, afFiles.length );

    try {
      // These two memo maps live for the whole call and are shared by every group, so each
      // directory's controlled and ignored state is asked of svn at most once per call.
      Map<File, Boolean> knownControlled = new HashMap<File, Boolean>();
      Map<File, Boolean> knownIgnored = new HashMap<File, Boolean>();
      GroupedFileArrayIterator fileGroupIterator = new GroupedFileArrayIterator( afFiles );
      while( fileGroupIterator.hasNext() ) {
        File[] afFilesInDir = fileGroupIterator.next();
        if( afFilesInDir.length == 0 ) {
          continue;
        }

        try {
          // finishWork sits in a finally block so that the progress count stays right even when a
          // group throws.
          progressWrapper.startWork( afFilesInDir.length );
          excludeIgnoredFiles( afFilesInDir, notIgnoredResult, knownControlled, knownIgnored );
        } finally {
          progressWrapper.finishWork();
        }
      }
    } finally {
      progressWrapper.done();
    }

    // The result keeps the order in which the groups and the files inside them were visited.
    return notIgnoredResult.toArray( new File[notIgnoredResult.size()] );

  }

  @Override
  protected String doGetLastAuthor( File file ) throws SourceControlException {
    // Takes the author of the last change from svn info. When svn gives none, a warning is logged
    // and the superclass fallback decides.
    SVNInfo.Info info = getInfo( file.getAbsolutePath() );
    String author = info.getAuthor();
    if( UString.isEmpty( author ) ) {
      Logger.getLogger().warn( "Cannot obtain last author from SVN info for file: "
                               + file.getAbsolutePath() );
      return super.doGetLastAuthor( file );
    } else {
      return author;
    }
  }

  /**
   * Filters one group of files that share the first file's parent. A parentless group is kept
   * whole, and a group inside svn's own metadata directory is dropped whole. Under a controlled
   * parent each file's status decides. Under an uncontrolled parent the whole group stands or
   * falls with whether that directory, or an ancestor, is ignored.
   */
  private void excludeIgnoredFiles( File[] afFiles,
                                    Collection<File> notIgnoredResult,
                                    Map<File, Boolean> knownControlled,
                                    Map<File, Boolean> knownIgnored )
    throws SourceControlException, InterruptedException {

    File parent = afFiles[0].getParentFile();
    if( parent == null ) {
      notIgnoredResult.addAll( Arrays.asList( afFiles ) );
      return;
    }

    if( SVNUtil.isInternalSVNDir( parent.getAbsolutePath() ) ) {
      return;
    }

    if( isControlledCached( parent, knownControlled ) ) {
      // Goes through the public getStatus, so caching and logging in the superclass apply. A null
      // monitor is passed, so this nested work adds no progress of its own.
      FilesStatuses statuses = getStatus( afFiles, null );
      for( File file : afFiles ) {
        SVNFileStatus status = (SVNFileStatus)statuses.getStatus( file );
        boolean bIgnored = (status != null) && status.isIgnored();

        // Files svn reports as ignored and svn's own metadata directories are both left out of the
        // result.
        if( bIgnored || SVNUtil.isInternalSVNDir( file.getAbsolutePath() ) ) {
          log( "isIgnored", file.getAbsolutePath(), true );
        } else {
          notIgnoredResult.add( file );
        }
      }
    } else {
      if( isDirIgnoredCached( parent, knownControlled, knownIgnored ) ) {
        log( "isIgnored", parent.getAbsolutePath(), true );
      } else {
        notIgnoredResult.addAll( Arrays.asList( afFiles ) );
      }
    }
  }

  /**
   * Walks up from dir until it reaches a directory whose parent is controlled, then asks svn
   * status about that directory. Example: /wc is controlled and /wc/build is not; for
   * /wc/build/out the parent /wc/build is uncontrolled, so the method recurses on /wc/build, whose
   * parent /wc is controlled, and svn status on /wc/build decides. Only the directory actually
   * queried is memoized, and reaching the filesystem root gives false.
   */
  private boolean isDirIgnoredCached( File dir,
                                      Map<File, Boolean> knownControlled,
                                      Map<File, Boolean> knownIgnored )
    throws SourceControlException {

    Boolean isIgnored = knownIgnored.get( dir );
    if( isIgnored != null ) {
      return isIgnored.booleanValue();
    }

    File parent = dir.getParentFile();
    if( parent == null ) {
      return false;
    }

    if( isControlledCached( parent, knownControlled ) ) {
      SVNStatus cmdStatus = new SVNStatus( dir.getAbsolutePath(), getUser(), getPassword(),
                                           getPreferences() );
      boolean bIsIgnored = cmdStatus.getStatus().isIgnored();
      knownIgnored.put( dir, Boolean.valueOf( bIsIgnored ) );

      return bIsIgnored;
    } else {
      return isDirIgnoredCached( parent, knownControlled, knownIgnored );
    }
  }

  /**
   * Memoizes doIsControlled per directory for the duration of one doExcludeIgnored call. It calls
   * the protected hook directly, not the public wrapper.
   */
  private boolean isControlledCached( File dir,
                                      Map<File, Boolean> knowControlled )
    throws SourceControlException {

    Boolean isControlled = knowControlled.get( dir );
    if( isControlled != null ) {
      return isControlled.booleanValue();
    }

    boolean bIsControlled = doIsControlled( dir.getAbsolutePath() );
    knowControlled.put( dir, Boolean.valueOf( bIsControlled ) );

    return bIsControlled;
  }

  @Override
  protected String[] doListFiles( String sDirPath, boolean bRecursive )
    throws SourceControlException {

    // svn list runs on the URL for repository paths and on the local path otherwise.
    String sPath = resolvePath( sDirPath );
    List<String> files = new ArrayList<String>();

    SVNList listCmd = new SVNList( sPath, bRecursive, getUser(), getPassword(), getPreferences() );
    String[] asFiles = listCmd.list();

    // Listed names are relative to the listed directory, so each is prefixed with the directory's
    // repository path. Example: "trunk/src" and entry "a/B.java" give "trunk/src/a/B.java". For a
    // local directory the prefix comes from its info URL through getRepositoryPath.
    String sRoot;
    if( isRepositoryPath( sDirPath ) ) {
      sRoot = sDirPath;
    } else {
      sRoot = getRepositoryPath( sDirPath );
    }
    for( String sFile : asFiles ) {
      String sRepositoryPath = sRoot + '/' + sFile;

      files.add( sRepositoryPath );
    }
    return files.toArray( new String[files.size()] );
  }

  @Override
  public Map<String, HistoryTree> doFindDeletedFiles( String sPath,
                                                      Date startDate,
                                                      Date endDate )
    throws SourceControlException {

    // Runs one svn log over the root with no file filter, for the given date range, and gets one
    // history tree per path.
    final String sResolvedPath = resolvePath( sPath );
    final SVNInfo.Info rootInfo = getInfo( sResolvedPath );
    final SVNLog logCmd = new SVNLog( rootInfo, sResolvedPath, new String[0], getUser(),
                                      getPassword(), getPreferences(), true, startDate, endDate );
    final Map<String, HistoryTree> treeMap = logCmd.log();
    final Map<String, HistoryTree> result = new HashMap<String, HistoryTree>();

    // Keys are shortened to be relative to the configured repository root. Example, with both
    // paths already normalized: root "/repo" and key "/repo/trunk/A.java" give "/trunk/A.java".
    // Keys outside the root are kept whole.
    final SVNRepositoryProperties props = (SVNRepositoryProperties)getProperties();
    final String sRootPath = SourceControlUtil.normalizeRepositoryPath( props.getURL().getPath() );

    for( Iterator<Map.Entry<String, HistoryTree>> iter = treeMap.entrySet().iterator(); iter.hasNext(); ) {
      Map.Entry<String, HistoryTree> entry = iter.next();
      final String sKey = entry.getKey();
      final String sNormalizedKey = SourceControlUtil.normalizeRepositoryPath( sKey );
      final HistoryTree value = fixHistory( sNormalizedKey, entry.getValue() );
      if( sNormalizedKey.startsWith( sRootPath ) ) {
        final String sReadykey = sNormalizedKey.substring( sRootPath.length() );
        result.put( sReadykey, value );
      } else {
        result.put( sNormalizedKey, value );
      }
    }

    return result;
  }

  /**
   * Rebuilds the history of a deleted path. The first head revision must be the deleting one.
   * Because the path no longer exists at that revision, its log is fetched with a peg revision one
   * lower, and the deleting revision is then added to that tree together with the fetched head.
   * Every failed step returns the original tree unchanged.
   */
  private HistoryTree fixHistory( String sRepositoryPath,
                                  HistoryTree tree )
    throws SourceControlException {

    final List<Revision> headWithDeletedRev = tree.getHead();

    if( headWithDeletedRev.size() <= 0 ) {
      // was unable to retrieve the history on deleted item
      Logger.getLogger().debug( "Got an empty history??" );
      return tree;
    }

    final Revision revision = headWithDeletedRev.get( 0 );
    if( !revision.isDeleted() ) {
      Logger.getLogger().debug( "Expected deleted revision!" );
      return tree;
    }

    final String sDecriesedRevision = decreaseRevisionByOne( revision.getName() );
    if( sDecriesedRevision == null ) {
      Logger.getLogger().warn( MessageFormat.format( "Cannot decrease revision:{0}",
                                                     revision.getName() ) );
      return tree;
    }

    final HistoryTree toret = doGetHistoryForDeleted( sRepositoryPath, sDecriesedRevision );

    final List<Revision> head = toret.getHead();

    if( head.size() <= 0 ) {
      Logger.getLogger().debug( MessageFormat.format( "Got empty history for item:{0}",
                                                      sRepositoryPath ) );
      return tree;
    }

    final Revision lastRevision = head.get( 0 );

    toret.add( revision, lastRevision );

    return toret;
  }

  /**
   * Example: "42" gives "41". "1", "0" and negative values give null because there is no earlier
   * revision, and a non-numeric name is logged and gives null.
   */
  private static String decreaseRevisionByOne( String sName ) {
    try {
      int parseInt = Integer.parseInt( sName );
      if( parseInt > 1 ) {
        return String.valueOf( parseInt - 1 );
      }
    } catch( NumberFormatException nfe ) {
      Logger.getLogger().warn( nfe );
    }

    return null;
  }

  @Override
  protected ListFilesResult[] doListFilesFull( IRepositoryPath path )
    throws SourceControlException {

    // Lists one level of the URL built from the repository path, then rebuilds each entry as a
    // full repository path. Example: "trunk" and "A.java" give "trunk/A.java".
    String sUrl = createURL( path.toExternalForm() );

    SVNList listCmd = new SVNList( sUrl, false, getUser(), getPassword(), getPreferences() );
    ListFilesResult[] aListFileResult = listCmd.listFull();
    ListFilesResult[] aResult = new ListFilesResult[aListFileResult.length];
    for( int i = 0; i < aListFileResult.length; i++ ) {
      ListFilesResult listFilesResult = aListFileResult[i];
      String sRepositoryPath = path.toExternalForm()
                               + '/' + listFilesResult.getPath();

      if( listFilesResult.isFile() ) {
        aResult[i] = ListFilesResult.createFile( sRepositoryPath );
      } else if( listFilesResult.isDir() ) {
        aResult[i] = ListFilesResult.createDir( sRepositoryPath );
      } else {
        // An entry that is neither file nor directory only logs a warning with a stack trace, so
        // its slot in the returned array stays null.
        Logger.getLogger().warnTrace( "Got unknown type!" );
      }
    }
    return aResult;
  }

  @Override
  protected String doGetRepositoryPath( String sPath )
    throws SourceControlException {

    // Goes through the cached svn info and fails explicitly when the path has no URL, for example
    // because it is not under version control.
    SVNInfo.Info info = getInfo( sPath );

    if( info.getURL() == null ) {
      throw new SourceControlException( "Null URL for: " + sPath );
    }

    final String sUrl = info.getURL();
    final IRepositoryPath path = getRepositoryPathForUrl( sUrl );

    log( "getRepositoryPath", sPath, path.toExternalForm() );
    return path.toExternalForm();
  }

  /**
   * Convert a URL to an IRepositoryPath relative to the repository root URL.
   * @param sUrl URL to be converted to IRepositoryPath
   * @return IRepositoryPath object
   */

  IRepositoryPath getRepositoryPathForUrl( String sUrl ) {
    // Strips the repository root from the URL's path. Example: root path "/svn/repo" and URL path
    // "/svn/repo/trunk/A.java" give "/trunk/A.java", then "trunk/A.java" once the leading slash is
    // dropped. The root itself becomes "/". A path outside the root keeps its full path, without
    // the leading slash.
    SVNURL url = new SVNURL( sUrl );
    String sPath = url.getPath();

    SVNRepositoryProperties props = (SVNRepositoryProperties)getProperties();
    String sRootUrl = props.getURL().getPath();

    if( sPath.startsWith( sRootUrl ) ) {
      sPath = sPath.substring( sRootUrl.length() );
    }
    if( sPath.length() > 0 && sPath.charAt( 0 ) == '/' ) {
      sPath = sPath.substring( 1 );
    }

    if( UString.isEmpty( sPath ) ) {
      sPath = "/";
    }

    return new RepositoryPath( sPath );
  }

  @Override
  protected void doSetEditable( String sPath, String sComment )
    throws SourceControlException {
    // Setting editable not needed for SVN.
  }

  @Override
  protected boolean doIsEditable( String sLocalPath )
    throws SourceControlException {
    // SVN needs no checkout step before editing, so every path counts as editable.
    return true;
  }

  @Override
  protected void doCheckin( String sPath, String sComment )
    throws SourceControlException {

    log( "checkin", sPath );

    // The false fills the slot that doAddDir fills with bRecursive, so only the given path is
    // committed.
    SVNCommit commitCmd =
      new SVNCommit( sPath, sComment, false, getUser(), getPassword(), getPreferences() );
    commitCmd.executeCommand();

  }

  @Override
  protected void doUpdate( String sPath, boolean bOverwriteLocalModifications )
    throws SourceControlException {

    log( "update", sPath );
    // Overwriting local changes runs only svn revert, which restores the working copy without
    // fetching newer revisions. Otherwise svn update merges the repository changes into the local
    // edits.
    if( bOverwriteLocalModifications ) {
      SVNRevert revertCmd = new SVNRevert( sPath, getPreferences() );
      revertCmd.executeCommand();
    } else {
      SVNUpdate updateCmd = new SVNUpdate( sPath, getUser(), getPassword(), getPreferences() );
      updateCmd.executeCommand();
    }
  }

  @Override
  protected void doUpdateToStream( String sRepositoryPath, String sRevision, OutputStream out )
    throws SourceControlException {

    log( "updateToStream", new String[]{ sRepositoryPath, sRevision } );

    String sFileUrl = resolvePath( sRepositoryPath );

    InputStream content = null;
    // The first attempt passes the revision as a separate argument to svn cat.
    SVNCat catCmd = new SVNCat( sFileUrl, sRevision, getUser(), getPassword(), getPreferences() );
    try {
      content = catCmd.getFileContent();
    } catch( SourceControlException e ) {
      // If a revision was given, retry the cat with the revision appended to the URL.

      if( UString.isEmptyTrimmed( sRevision ) ) {
        // A failure with no revision cannot be retried any other way, so the original exception is
        // rethrown.
        throw e;
      }

      // The retry uses the peg form URL@revision, which can reach a file that has since moved or
      // been deleted. Example: ".../trunk/A.java" and revision "120" give ".../trunk/A.java@120".
      String sFullUrl = sFileUrl;
      if( UString.isNonEmpty( sRevision ) ) {
        sFullUrl += '@' + sRevision;
      }
      catCmd = new SVNCat( sFullUrl, getUser(), getPassword(), getPreferences() );
      content = catCmd.getFileContent();
    }
    // When no content stream comes back, nothing is written to out.
    if( content != null ) {
      try {
        IOUtils.copy( content, out );
      } catch( IOException e ) {
        throw new SourceControlException( e );
      }
    }
  }

  @Override
  protected void doAdd( String sPath, String sComment )
    throws SourceControlException {
    log( "add", new String[]{ sPath, sComment } );

    File file = new File( sPath );

    // Parent directories must be under version control before svn can add the path. If this fails,
    // the add is abandoned and the error is logged and thrown.
    if( !SourceControlUtil.ensureParentIsControlled( this, file, sComment ) ) {
      SourceControlException e =
        new SourceControlException( "Cannot add: " + sPath + ". Cannot add parent directories." );
      logExc( e );
      throw e;
    }

    // Directories are added recursively through the public addDir, so the superclass wrapper
    // around doAddDir applies.
    if( file.isDirectory() ) {
      addDir( file, sComment, true );
      return;
    }

    // A file is added non-recursively and committed at once with the given comment, so one call
    // both schedules and commits it.
    SVNAdd addCmd = new SVNAdd( sPath, false, getPreferences() );
    addCmd.executeCommand();

    SVNCommit commitCmd =
      new SVNCommit( sPath, sComment, false, getUser(), getPassword(), getPreferences() );
    commitCmd.executeCommand();
  }

  @Override
  protected void doAddDir( String sDirPath, String sComment, boolean bRecursive )
    throws SourceControlException {
    log( "addDir", new String[]{ sDirPath, sComment } );

    // Uses the same recursion flag for the add and the commit, so a non-recursive add does not
    // commit changes in children.
    SVNAdd addCmd = new SVNAdd( sDirPath, bRecursive, getPreferences() );
    addCmd.executeCommand();

    SVNCommit commitCmd =
      new SVNCommit( sDirPath, sComment, bRecursive, getUser(), getPassword(), getPreferences() );
    commitCmd.executeCommand();
  }

  @Override
  protected void doRemove( String sLocalPath, String sComment )
    throws SourceControlException {
    log( "remove", sLocalPath );

    // svn delete only schedules the removal. The public checkin that follows commits it with the
    // given comment.
    SVNRemove removeCmd = new SVNRemove( sLocalPath, getUser(), getPassword(), getPreferences() );
    removeCmd.executeCommand();

    File file = new File( sLocalPath );
    checkin( file, sComment );
  }

  @Override
  protected String doGetWorkingRevision( String sPath )
    throws SourceControlException {

    // Takes the working-copy revision from the cached svn info, so a stale cache entry gives a
    // stale revision until the cache is reset.
    SVNInfo.Info info = getInfo( sPath );
    if( info.getRevision() == null ) {
      throw new SourceControlException( "Cannot obtain revision for file: " + sPath );
    }

    log( "getWorkingRevision", sPath, info.getRevision() );
    return info.getRevision();
  }

  @Override
  protected HistoryTree doGetHistory( String sPath )
    throws SourceControlException {

    sPath = resolvePath( sPath );

    // The log of one path should come back as exactly one tree. Any other count is logged. An
    // empty map gives an empty tree, and extra entries are ignored in favour of the first one the
    // map iterates.
    SVNLog logCmd = new SVNLog( sPath, getUser(), getPassword(), getPreferences() );
    Map<String, HistoryTree> treeMap = logCmd.log();

    if( treeMap.size() != 1 ) {
      Logger.getLogger().warn( "Expacted single history tree in map. Got: " + treeMap.size() );
    }

    if( treeMap.isEmpty() ) {
      return new HistoryTree();
    } else {
      Iterator<HistoryTree> iter = treeMap.values().iterator();
      HistoryTree tree = iter.next();

      log( "getHistory", sPath, tree.getCount() );

      return tree;
    }
  }

  /**
   * Reads the log of a path at a peg revision, as fixHistory needs for deleted paths. The meter is
   * stopped in finally, so failed calls are timed too.
   */
  private HistoryTree doGetHistoryForDeleted( String sPath,
                                              String sEndRevision )
    throws SourceControlException {

    PerformanceMeter meter = SCProfiler.getMeter( getClass(), "getHistoryForDeleted" );
    meter.start();

    try {
      sPath = resolvePath( sPath );

      // The "@" suffix makes svn resolve the path as it existed at sEndRevision, not at HEAD.
      SVNLog logCmd = new SVNLog( sPath + "@" + sEndRevision, getUser(), getPassword(),
                                  getPreferences() );
      logCmd.setIncludeRevisionFlag( false );
      Map<String, HistoryTree> treeMap = logCmd.log();

      if( treeMap.size() != 1 ) {
        Logger.getLogger().warn( "Expected single history tree in map. Got: " + treeMap.size() );
      }

      if( treeMap.isEmpty() ) {
        return new HistoryTree();
      } else {
        Iterator<HistoryTree> iter = treeMap.values().iterator();
        HistoryTree tree = iter.next();

        log( "getHistory", sPath, tree.getCount() );

        return tree;
      }
    }

    finally {
      meter.stop();
    }
  }

  @Override
  protected Map<String, HistoryTree> doGetHistory( String[] asPaths, IProgressMonitor progress )
    throws SourceControlException, InterruptedException {

    // Up to five paths, or a first path that does not exist locally, go to the superclass's
    // per-path handling. Only the first path is tested, so the rest are assumed to be local too.
    // Larger local sets are split by working-copy root, with one svn log per root covering just
    // that root's files.
    if( asPaths.length == 0 ) {
      return Collections.emptyMap();
    }
    if( asPaths.length <= 5 ) {
      return super.doGetHistory( asPaths, progress );
    }
    File file = new File( asPaths[0] );
    if( !file.exists() ) {
      return super.doGetHistory( asPaths, progress ); // no roots available
    }

    Map<String, HistoryTree> result = new HashMap<String, HistoryTree>();
    Set<String> commonRoots = findCommonRoots( asPaths );

    for( String sRootDir : commonRoots ) {
      SVNInfo.Info rootInfo = getInfo( sRootDir );
      if( progress != null ) {
        progress.currentDetail( NLS.getFormatted( Messages.SVNSourceControl_GetLogMessages,
                                                  rootInfo.getURL() ),
                                true );
      }

      String[] asSelectedFiles = getChildren( asPaths, sRootDir );

      try {
        SVNLog log = new SVNLog( rootInfo, sRootDir, asSelectedFiles, getUser(), getPassword(),
                                 getPreferences() );

        result.putAll( log.log() );
      } catch( SourceControlException e ) {
        String message = e.getMessage();
        if( message != null && message.indexOf( "Could not read chunk size" ) >= 0 ) { //$NON-NLS-1$
          result.putAll( super.doGetHistory( asSelectedFiles, null ) );
        } else {
          throw e;
        }
      }
      // Cancellation is checked only after each root's log completes, not during it.
      if( progress != null && progress.isCanceled() ) {
        throw new InterruptedException();
      }
    }
    if( progress != null ) {
      // Clears the detail text set for the last root.
      progress.currentDetail( "", true ); //$NON-NLS-1$
    }

    return result;
  }

  @Override
  protected List<Difference> doDiff( String sPath )
    throws SourceControlException {

    // Passes -1 as the date, the same value doGetAnnotations(String) uses for its no-date form.
    return diffImpl( sPath, -1 );
  }

  /**
   * Paths are grouped, and one svn diff runs per group from the shared parent, or on the file
   * itself when the group has only one file. Results are matched by the path svn prints, which
   * starts at the parent of the diffed path. Files without differences are left out of the result.
   */
  @Override
  protected Map<String, List<Difference>> doDiff( String[] asPaths, IProgressMonitor progress )
    throws SourceControlException, InterruptedException {

    // A single path goes through doDiff(String), which resolves repository paths and always
    // returns an entry, even an empty one. Example lookup keys: the group /wc/src/A.java and
    // /wc/src/B.java runs svn diff on /wc/src and looks up "src/A.java" and "src/B.java". A lone
    // /wc/src/A.java runs on the file and looks up "A.java".
    if( asPaths.length == 0 ) {
      return Collections.emptyMap();
    }
    if( asPaths.length == 1 ) {
      List<Difference> diffList = doDiff( asPaths[0] );
      return Collections.<String, List<Difference>> singletonMap( asPaths[0], diffList );
    }

    ProgressWrapper progressWrapper = new ProgressWrapper( progress, this, 1, asPaths.length );
    Map<String, List<Difference>> result = new HashMap<String, List<Difference>>();
    GroupedFileArrayIterator fileIterator = new GroupedFileArrayIterator( asPaths );
    while( fileIterator.hasNext() ) {
      File[] aRequestFiles = fileIterator.next();
      if( aRequestFiles.length == 0 ) {
        continue;
      }

      progressWrapper.checkCancel();
      progressWrapper.startWork( aRequestFiles.length );

      String sDiffPath = (aRequestFiles.length > 1)
                                                   ? aRequestFiles[0].getParent()
                                                   : aRequestFiles[0].getAbsolutePath();
      SVNDiff diffCmd = new SVNDiff( sDiffPath, getUser(), getPassword(), getPreferences() );
      Map<String, List<Difference>> diffMap = diffCmd.diff();

      for( File aRequestFile : aRequestFiles ) {
        List<Difference> diffList = diffMap.get( aRequestFiles.length > 1
          ? new File( new File( sDiffPath ).getName(), aRequestFile.getName() ).getPath()
          : aRequestFile.getName() );
        if( diffList != null ) {
          result.put( aRequestFile.getAbsolutePath(), diffList );
        }
      }

      progressWrapper.finishWork();
    }
    progressWrapper.done();

    return result;
  }

  @Override
  protected List<Difference> doDiff( String sPath, Revision revision )
    throws SourceControlException {

    // The revision's date becomes the before date of the diff, so the comparison is against the
    // file as it stood at that time.
    return diffImpl( sPath, revision.getDate() );
  }

  private List<Difference> diffImpl( String sPath, long date )
    throws SourceControlException {

    // Resolves repository paths to URLs first. Only the first map value is used, since a single
    // path yields at most one file's differences, and an empty map gives an empty list.
    sPath = resolvePath( sPath );

    SVNDiff diffCmd = new SVNDiff( sPath, getUser(), getPassword(), getPreferences() );
    diffCmd.setBeforeDate( date );

    Map<String, List<Difference>> diffMap = diffCmd.diff();

    List<Difference> diffList = diffMap.isEmpty()
      ? Collections.<Difference> emptyList()
      : UCollection.getFirstElement( diffMap.values() );

    log( "diff", new Object[]{ sPath, new Date( date ) }, diffList );

    return diffList;
  }

  @Override
  protected List<Difference> doDiff( String sPath, Revision rev1, Revision rev2 )
    throws SourceControlException {

    // rev1 must not be null. When rev2 is null, only the first revision is set on the diff
    // command.
    sPath = resolvePath( sPath );

    SVNDiff diffCmd = new SVNDiff( sPath, getUser(), getPassword(), getPreferences() );
    String sRevision1 = rev1.getName();
    String sRevision2 = rev2 != null
      ? rev2.getName()
      : null;
    diffCmd.setRevision1( sRevision1 );
    if( sRevision2 != null ) {
      diffCmd.setRevision2( sRevision2 );
    }
    Map<String, List<Difference>> diffMap = diffCmd.diff();
    List<Difference> diffList = diffMap.isEmpty()
      ? Collections.<Difference> emptyList()
      : UCollection.getFirstElement( diffMap.values() );

    log( "diff", new Object[]{ sPath, sRevision1, sRevision2 }, diffList );

    return diffList;
  }

  @Override
  protected FileAnnotations doGetAnnotations( String sPath )
    throws SourceControlException {
    // -1 stands for the no-date form of the annotation request.
    return doGetAnnotations( sPath, -1 );
  }

  protected FileAnnotations doGetAnnotations( String sPath, long date )
    throws SourceControlException {

    sPath = resolvePath( sPath );

    // The date is handed to svn annotate unchanged, and the line count is logged as the result.
    SVNAnnotate annotateCmd = new SVNAnnotate( sPath, date, getUser(), getPassword(),
                                               getPreferences() );
    FileAnnotations annots = annotateCmd.getAnnotations();

    log( "getAnnotations", new Object[]{ sPath, new Date( date ) }, annots.getLineCount() );

    return annots;
  }

  SVNInfo.Info getInfo( String sPath )
    throws SourceControlException {
    // Results are cached under the exact string given, so the same file reached by a relative
    // path, an absolute path or a URL ends up as separate entries. When svn info throws, nothing
    // is cached.
    SVNInfo.Info info = null;
    if( _bEnableCacheRead ) {
      info = ((SVNInfo.Info)_infoCache.getFromCache( sPath ));
    }

    if( info == null ) {
      SVNInfo svnInfo = new SVNInfo( sPath, getUser(), getPassword(), getPreferences() );
      info = svnInfo.getInfo();
      if( _bEnableCacheWrite ) {
        _infoCache.addToCache( sPath, info );
      }
    }

    return info;
  }

  /**
   * Answers cached entries first, then fetches the rest in chunks of at most chunkSize paths, one
   * svn info per chunk. Results follow that order, not the input order. When a chunk fails, each
   * URL is retried alone through getInfo; a URL that still fails is logged and left out, so the
   * result can be shorter than the input.
   */
  List<SVNInfo.Info> getInfos( List<String> urlList,
                               int chunkSize ) {
    List<SVNInfo.Info> result = new ArrayList<SVNInfo.Info>();

    List<String> notInCache = new ArrayList<String>( urlList.size() );

    if( _bEnableCacheRead ) {
      for( String sRepositoryPath : urlList ) {
        SVNInfo.Info info = (SVNInfo.Info)_infoCache.getFromCache( sRepositoryPath );
        if( info != null ) {
          result.add( info );
        } else {
          notInCache.add( sRepositoryPath );
        }
      }
    } else {
      notInCache.addAll( urlList );
    }

    if( notInCache.isEmpty() ) {
      return result;
    }

    GroupedPathArrayIterator iterator = new GroupedPathArrayIterator( notInCache );
    iterator.setFileLimit( chunkSize );

    while( iterator.hasNext() ) {
      String[] pathsToProcess = iterator.next();

      List<SVNURL> urlToProcess = new ArrayList<SVNURL>( pathsToProcess.length );
      for( String sPath : pathsToProcess ) {
        urlToProcess.add( new SVNURL( sPath ) );
      }

      try {
        SVNInfo cmd = new SVNInfo( urlToProcess, getUser(), getPassword(), getPreferences() );
        List<SVNInfo.Info> infos = cmd.getInfos();
        for( SVNInfo.Info info : infos ) {
          // Fetched entries are cached under the URL that svn reports for them, not under the
          // requested string.
          if( _bEnableCacheWrite ) {
            _infoCache.addToCache( info.getURL(), info );
          }
          result.add( info );
        }
      } catch( SourceControlException e ) {
        for( SVNURL url : urlToProcess ) {
          try {
            SVNInfo.Info info = getInfo( url.toString() );
            result.add( info );
          } catch( SourceControlException e1 ) {
            Logger.getLogger()
              .warn( "Error while trying to get svn info for: " + url.toString() );
            Logger.getLogger().warn( e1.getMessage() );
          }
        }
      }
    }

    return result;

  }

  @Override
  public String doGetBranchName( File file )
    throws SourceControlException {
    /*
     * A branch set in the repository properties takes precedence;
     * otherwise the branch is taken from the SVN info URL of the given file.
     */

    final SVNRepositoryProperties properties = (SVNRepositoryProperties)getProperties();

    final String branch = properties.getBranch();
    if( UString.isNonEmpty( branch ) ) {
      return branch;
    }

    // When neither the properties nor the file's URL name a branch, the result is an empty string.
    // Failures of svn info propagate.
    final String sPath = file.getAbsolutePath();
    SVNInfo.Info info = getInfo( sPath );
    if( info != null ) {
      String sUrl = info.getURL();
      final String sBranch = SVNCompareBranchUtil.getBranchFromUrl( sUrl );
      if( sBranch != null ) {
        return sBranch;
      }
    }

    return "";
  }

  /**
   * Only repository paths are changed, into URLs. URLs and local paths are returned as they are.
   */
  String resolvePath( String sPath ) {
    // If sPath is a repository path, create a URL based on the input repository path.
    if( isRepositoryPath( sPath ) ) {
      sPath = createURL( sPath );
    }

    return sPath;
  }

  private boolean isRepositoryPath( String sPath ) {
    if( SVNURL.isURL( sPath ) ) {
      // SVNURL logic will accept virtually anything passed in: it's up to the caller to determine
      // if the URL is valid

      return false;
    }

    // For a file-protocol repository, any path missing from the local disk counts as a repository
    // path, absolute or not. Otherwise only relative, missing paths do. Example: "trunk/A.java"
    // with no such local file is a repository path, while a missing "/home/u/wc/A.java" is not.
    File file = new File( sPath );
    SVNRepositoryProperties properties = (SVNRepositoryProperties)getProperties();
    if( properties.getURL().isFileProtocol() ) {
      return !file.exists();
    }

    if( !file.isAbsolute() && !file.exists() ) {
      // The case where sPath is the absolute URL of repository path has already been handled by
      // above. This is the case where sPath is a relative repository path.

      return true;
    }

    return false;
  }

  private String createURL( String sPath ) {
    // The URL is built from the configured repository properties and the given repository path.
    return SVNUtil.getUrl( ((SVNRepositoryProperties)getProperties()), sPath );
  }

  /**
   * Builds a tree of all paths and keeps, as roots, directories that contain svn metadata. Only
   * the root names are returned; getChildren later works out which files belong to each root.
   */
  private static Set<String> findCommonRoots( String[] asPaths ) {
    FileTree tree = new FileTree();
    for( String sFilePath : asPaths ) {
      tree.addFile( sFilePath );
    }

    FileTree.IRootAcceptor acceptor = new FileTree.IRootAcceptor() {
      public boolean accept( String sDirPath ) {
        if( (SVNUtil.getSvnMetadataDir( sDirPath )) != null ) {
          return true;
        }
        return false;
      }
    };

    Map<String, Set<String>> fileMap = tree.getCommonRoots( acceptor );
    return fileMap.keySet();
  }

  private static String[] getChildren( String[] asPaths, String sRootDir ) {
    // A file is included when FileUtil says sRootDir is its parent.
    List<String> childPaths = new ArrayList<String>( asPaths.length );
    for( String sFilePath : asPaths ) {
      if( FileUtil.isParent( new File( sRootDir ), new File( sFilePath ) ) ) {
        childPaths.add( sFilePath );
      }
    }
    return childPaths.toArray( new String[childPaths.size()] );
  }

  String getUser() {
    // Credentials are read on every call, so commands always use the current user and password.
    return ((SVNRepositoryCredentials)getCredentials()).getUser();
  }

  String getPassword() {
    return ((SVNRepositoryCredentials)getCredentials()).getPassword();
  }

  private static void logExc( Exception e ) {
    Logger.getLogger().warn( e );
  }

  static final String ENC = "UTF-8";

}
