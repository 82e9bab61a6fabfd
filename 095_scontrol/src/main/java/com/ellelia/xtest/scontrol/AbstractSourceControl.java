package com.ellelia.xtest.scontrol;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.encoding.EncodingUtil;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.problems.SetupProblemsUtil;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.ChangeSet;
import com.ellelia.xtest.scontrol.api.Difference;
import com.ellelia.xtest.scontrol.api.FileAnnotations;
import com.ellelia.xtest.scontrol.api.FilesStatuses;
import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.IFileRevisionStatus;
import com.ellelia.xtest.scontrol.api.IFileStatus;
import com.ellelia.xtest.scontrol.api.IRepositoryCredentials;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.ISourceControlHelper;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.api.RevisionInfo;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.Change;
import com.ellelia.xtest.scontrol.api.extensions.IEditableSourceControl;
import com.ellelia.xtest.scontrol.api.extensions.ListFilesResult;
import com.ellelia.xtest.scontrol.internal.SCProfiler;
import com.ellelia.xtest.scontrol.internal.SourceControlMethodCache;
import com.ellelia.xtest.scontrol.util.RepositoryPathUtil;
import com.ellelia.xtest.scontrol.util.ScmUtil;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Superclass for all source control implementations.
 */
public abstract class AbstractSourceControl implements IEditableSourceControl {

  protected final RepositoryDescription _repositoryDescription;
  protected final IScmPreferences _preferences;

  protected boolean _bEnableCacheRead = true;
  protected boolean _bEnableCacheWrite = true;

  private final SourceControlMethodCache<FileAnnotations> _annotateCache;
  private final SourceControlMethodCache<String[]> _authorsCache;
  private final SourceControlMethodCache<HistoryTree> _historyCache;
  protected final SourceControlMethodCache<List<Change>> _compareBranchCache;
  private final SourceControlMethodCache<List<Difference>> _diffCache;
  private final SourceControlMethodCache<IFileStatus> _statusCache;
  private final SourceControlMethodCache<String> _revisionCache;
  private final SourceControlMethodCache<String> _branchCache;
  protected final SourceControlMethodCache<String> _reposPathsCache;
  private final SourceControlMethodCache<ChangeSet> _changesetCache;
  private final SourceControlMethodCache<String> _lastAuthorCache;

  private final SourceControlState _state;
  private Boolean _connectionState = null;

  // log methods
  protected static final String LOG_ADD_METHOD = "add"; //$NON-NLS-1$
  protected static final String LOG_ADDDIR_METHOD = "addDir"; //$NON-NLS-1$
  protected static final String LOG_IMPORTDIR_METHOD = "importDir"; //$NON-NLS-1$
  protected static final String LOG_DIFF_METHOD = "diff"; //$NON-NLS-1$
  protected static final String LOG_CHECKIN_METHOD = "checkin"; //$NON-NLS-1$
  protected static final String LOG_ISCONTROLLED_METHOD = "isControlled"; //$NON-NLS-1$
  protected static final String LOG_ISMODIFIED_METHOD = "isModified"; //$NON-NLS-1$
  protected static final String LOG_UPDATE_METHOD = "update"; //$NON-NLS-1$
  protected static final String LOG_UPDATETOSTREAM_METHOD = "updateToStream"; //$NON-NLS-1$
  protected static final String LOG_GETANNOTATIONS_METHOD = "getAnnotations"; //$NON-NLS-1$

  /**
   * Minimum number of exceptions to disable source control integration.
   */
  protected static final int MIN_EXCEPTIONS_TO_DISABLE_SC = 20;

  //////////////////////////////////////////////////////////////////////////////
  // Initialization
  // //////////////////////////////////////////////////////////////////////////////

  protected AbstractSourceControl( RepositoryDescription repository, IScmPreferences preferences ) {
    _repositoryDescription = repository;
    _preferences = preferences;

    IParasoftServiceContext ctx = _preferences.getContext();
    _annotateCache = SourceControlMethodCache.newAnnotateCache( this, ctx );
    _authorsCache = SourceControlMethodCache.newAuthorsCache( this, ctx );
    _historyCache = SourceControlMethodCache.newHistoryCache( this, ctx );
    _diffCache = SourceControlMethodCache.newDiffCache( this,ctx  );
    _statusCache = SourceControlMethodCache.newStatusCache( this, ctx );
    _compareBranchCache = SourceControlMethodCache.newCompareBranchCache( this, ctx );
    _branchCache = SourceControlMethodCache.newBranchCache();
    _revisionCache = SourceControlMethodCache.newRevisionCache();
    _reposPathsCache = SourceControlMethodCache.newRepositoryPathCache();
    _changesetCache = SourceControlMethodCache.newChangesetCache();
    _lastAuthorCache = SourceControlMethodCache.newLastChangeAuthorsCache();

    _state = new SourceControlState( _repositoryDescription );
  }

  //////////////////////////////////////////////////////////////////////////////
  // Caching
  //////////////////////////////////////////////////////////////////////////////

  public final boolean isCacheReadEnabled() {
    return _bEnableCacheRead;
  }

  public final void setCacheReadEnabled( boolean bEnable ) {
    _bEnableCacheRead = bEnable;
  }

  public final void setCacheWriteEnabled( boolean bEnable ) {
    _bEnableCacheWrite = bEnable;
  }
  
  public final void setCacheEnabled( boolean bEnabled ) {
    setCacheReadEnabled( bEnabled );
    setCacheWriteEnabled( bEnabled );
  }

  //////////////////////////////////////////////////////////////////////////////
  // Accessors
  //////////////////////////////////////////////////////////////////////////////

  public final IRepositoryProperties getProperties() {
    return _repositoryDescription.getRepositoryProperties();
  }

  public final IRepositoryCredentials getCredentials() {
    return _repositoryDescription.getRepositoryCredentials();
  }

  public final IScmPreferences getPreferences() {
    return _preferences;
  }

  //////////////////////////////////////////////////////////////////////////////
  // Source control functions
  //////////////////////////////////////////////////////////////////////////////

  protected abstract void doCheckConnection() throws SourceControlException;

  /**
   * Check if local file is controlled by this source control system
   *
   * @param sLocalPath is a local path
   * @throws SourceControlException
   */
  protected abstract boolean doIsControlled( String sLocalPath ) throws SourceControlException;

  /**
   * Checks if the local file is editable. Usually it is checked out.
   *
   * @param sLocalPath is a local path
   * @throws SourceControlException
   */
  protected abstract boolean doIsEditable( String sLocalPath ) throws SourceControlException;

  /**
   * Returns repository paths (in repository form) of subfiles.
   *
   * @param sPath is a path in repository form
   * @param bRecursive whether subdirectories should be listed recursively
   * @return paths in repository form
   * @throws SourceControlException
   */
  protected abstract String[] doListFiles( String sPath, boolean bRecursive ) throws SourceControlException;

  /**
   * Get repository path for the given location.
   *
   * @param sPath is a local path
   * @return the repository path, or <code>null</code> is the given
   * resource is not under control of this repository.
   * @throws SourceControlException
   */
  protected abstract String doGetRepositoryPath( String sPath ) throws SourceControlException;

  /**
   * Check out a file so it can be modified.
   *
   * @param sLocalPath is a local path
   * @throws SourceControlException
   */
  protected abstract void doSetEditable( String sLocalPath, String sComment ) throws SourceControlException;

  /**
   * Check in a file so it cannot be modified anymore.
   *
   * @param sLocalPath is a local path
   * @throws SourceControlException
   */
  protected abstract void doCheckin( String sLocalPath, String sComment ) throws SourceControlException;

  /**
   * Update local file with its repository.
   *
   * @param sLocalPath is a local path
   * @throws SourceControlException
   */
  protected abstract void doUpdate( String sLocalPath, boolean bOverwriteLocalModifications )
    throws SourceControlException;

  /**
   * Get file contents from repository without storing it on local file system.
   *
   * @param sRepositoryPath is the repository path of a file
   * @param out output stream to which file contents will be written
   * @throws SourceControlException
   */
  protected abstract void doUpdateToStream( String sRepositoryPath, String sRevision, OutputStream out )
    throws SourceControlException;

  /**
   * Mark local file as controlled.
   *
   * @param sLocalPath is a local path
   * @throws SourceControlException
   */
  protected abstract void doAdd( String sLocalPath, String sComment ) throws SourceControlException;

  protected abstract void doAddDir( String sLocalPath, String sComment, boolean bRecursive )
    throws SourceControlException;

  /**
   * @param sLocalPath is a local path
   * @throws SourceControlException
   */
  protected abstract void doRemove( String sLocalPath, String sComment ) throws SourceControlException;

  /**
   * Get working revision of local file.
   *
   * @param sLocalPath is a local path
   * @return working revision in the form of string
   * @throws SourceControlException
   */
  protected abstract String doGetWorkingRevision( String sLocalPath ) throws SourceControlException;

  /**
   * Return list of local differences of a local file or directory.
   *
   * @param sLocalPath is a local path
   * @return list of <code>Difference</code> objects
   * @throws SourceControlException
   */
  protected abstract List<Difference> doDiff( String sLocalPath ) throws SourceControlException;

  /**
   * Return list of differences of a local file versus the repository revision of file.
   *
   * @param sLocalPath is a local path
   * @return list of <code>Difference</code> objects
   * @throws SourceControlException
   */
  protected abstract List<Difference> doDiff( String sLocalPath, Revision rev ) throws SourceControlException;

  /**
   * Return list of differences of local file versus the repository revision of provided file.
   *
   * @param sLocalPath is a local path
   * @param rev1 is a revision for source file
   * @param rev2 is a revision for destination file
   * @return List of <code>Difference</code> objects
   * @throws SourceControlException
   */
  protected abstract List<Difference> doDiff( String sLocalPath, Revision rev1, Revision rev2 )
    throws SourceControlException;

  /**
   * Get history of local file.
   *
   * @param sLocalPath is a local path
   * @return <code>HistoryTree</code> object
   * @throws SourceControlException
   */
  protected abstract HistoryTree doGetHistory( String sLocalPath ) throws SourceControlException;

  /**
   * Get annotations for local file. If the annotations are not available because
   * they are too big, or they are not available due to SC API or technical limitation
   * return <code>null</code> value.
   *
   * @param sLocalPath is a local path
   * @return <code>FileAnnotations</code> object
   * @throws SourceControlException
   */
  protected abstract FileAnnotations doGetAnnotations( String sLocalPath ) throws SourceControlException;

  /**
   * Filters out files ignored by the source control system. The default implementation
   * returns the given files unchanged.
   *
   * @param aLocalPaths the files to be filtered
   * @throws SourceControlException
   *
   * @return an array containing only files not ignored by source control system
   */
  protected File[] doExcludeIgnored( File[] aLocalPaths, IProgressMonitor progress )
    throws SourceControlException, InterruptedException {
    return aLocalPaths;
  }

  protected abstract String doGetBranchName( File file ) throws SourceControlException;

  /**
   * Default implementation of last author calculation.
   *
   * @throws SourceControlException
   */
  protected String doGetLastAuthor( File file ) throws SourceControlException {
    HistoryTree historyTree = getHistory( file );

    Revision workingRevision = null;
    // With a single revision in the history, that revision must be the working one, so the
    // working-revision lookup is skipped.
    if( historyTree.getCount() == 1 ) {
      workingRevision = historyTree.getFirstRevision();
    }

    if( workingRevision != null ) {
      return workingRevision.getAuthor();
    }

    String workingRevisionName = getWorkingRevision( file );
    List<Revision> workingHistory = historyTree.getHistory( workingRevisionName );
    // A null history for the working revision means the revision name is unknown to the tree. An
    // empty list only means there is no author to report.
    if( workingHistory == null ) {
      throw new SourceControlException( "Cannot find working revision for file: " + file.getAbsolutePath() );
    }
    if( workingHistory.size() > 0 ) {
      // Index 0 is taken as the latest change leading to the working revision.
      return workingHistory.get( 0 ).getAuthor();
    }

    throw new SourceControlException( "Cannot obtain author of last change for file: " + file.getAbsolutePath() );
  }

  protected IFileStatus doGetStatus( File file ) throws SourceControlException {
    IFileStatus result = null;
    try {
      // Delegates to the batch form with a single file. An interrupt is only logged here, and the
      // file is then reported as not controlled.
      FilesStatuses status = doGetStatus( new File[] { file }, EmptyProgressMonitor.getInstance() );
      if( status != null ) {
        result = status.getStatus( file );
      }
    }
    catch( InterruptedException ie ) {
      Logger.getLogger().warn( ie );
    }
    // Never returns null: a missing or interrupted lookup yields NOT_CONTROLLED.
    return result != null ? result : FileStatus.NOT_CONTROLLED;
  }

  /**
   * Checks status of files/directories.
   * Allows to make decision about using changes which come from SC system.
   *
   * @throws SourceControlException
   */
  protected abstract FilesStatuses doGetStatus( File[] aFiles, IProgressMonitor progress ) throws SourceControlException,
    InterruptedException;

  /**
   * Reverts provided file to repository revision. Works in similar way as
   * {@link #doUpdate(String, boolean)} method with second parameter set to <code>true</code>.
   *
   * @param sLocalFile path of local file to update
   */
  protected void doRevert( String sLocalFile ) throws SourceControlException {
    doUpdate( sLocalFile, true );
  }

  protected void doUpdate( String sLocalPath, boolean bOverwriteLocalModifications, IProgressMonitor progress )
    throws SourceControlException {
    doUpdate( sLocalPath, bOverwriteLocalModifications );
  }

  /**
   * Get <code>HistoryTree</code> objects for local files.
   *
   * @param asMixedPaths paths of files
   * @return map of <code>HistoryTree</code> objects
   * @throws SourceControlException
   * @throws InterruptedException
   */
  protected Map<String, HistoryTree> doGetHistory( String[] asMixedPaths, IProgressMonitor progress )
    throws SourceControlException, InterruptedException {
    Map<String, HistoryTree> historyMap = new HashMap<String, HistoryTree>();

    // Per-path progress units, one per history call. A failure on one path is reported and logged
    // and the loop goes on, so the map may lack entries for paths that failed.
    ProgressWrapper progressWrapper = new ProgressWrapper( progress, this, 2, asMixedPaths.length );
    try {
      for( String sPath : asMixedPaths ) {
        progressWrapper.checkCancel();
        try {
          HistoryTree tree = getHistory( sPath );
          historyMap.put( sPath, tree );
        }
        catch( SourceControlException sce ) {
          SetupProblemsUtil.reportSourceControlProblem( sce, _preferences.getContext() );
          Logger.getLogger().warn( sce.getMessage() );
        }
        progressWrapper.worked( 1 );
      }
    }
    finally {
      progressWrapper.done();
    }
    return historyMap;
  }

  /**
   * Get list of <code>Difference</code>s between local repository and file system for local resources.
   *
   * @param asLocalPaths paths of files
   * @return list of <code>Difference</code>s
   * @throws SourceControlException
   * @throws InterruptedException
   */
  protected Map<String, List<Difference>> doDiff( String[] asLocalPaths, IProgressMonitor progress )
    throws SourceControlException, InterruptedException {
    ProgressWrapper progressWrapper = new ProgressWrapper( progress, this, 1, asLocalPaths.length );
    Map<String, List<Difference>> result = new HashMap<String, List<Difference>>();
    try {
      for( String asLocalPath : asLocalPaths ) {
        progressWrapper.checkCancel();
        File file = new File( asLocalPath );
        try {
          List<Difference> diffList = diff( file );
          // Only non-empty diff lists are kept, so a missing key means either no differences or a
          // failed diff.
          if( diffList != null && !diffList.isEmpty() ) {
            result.put( asLocalPath, diffList );
          }
        }
        catch( SourceControlException sce ) {
          SetupProblemsUtil.reportSourceControlProblem( sce, _preferences.getContext() );
          Logger.getLogger().warn( sce.getMessage() );
        }
        progressWrapper.worked( 1 );
      }
    }
    finally {
      progressWrapper.done();
    }
    return result;
  }

  /**
   * Retrieves described in {@link ChangeSet} from source control provider.
   *
   * @param sId changeset id
   * @return retrieved changeset object
   * @throws SourceControlException
   */
  protected ChangeSet doGetChangeset( String sId ) throws SourceControlException {
    // The default returns an empty change set carrying the given id and no changes.
    return new ChangeSet( sId, new ArrayList<>() );
  }

  /**
   * Returns true if annotations are used to compute changed lines.
   *
   * @return boolean result
   */
  public boolean isUseAnnotateToComputeChangedLines() {
    return false;
  }

  //////////////////////////////////////////////////////////////////////////////
  // Source control functions - implementation
  //////////////////////////////////////////////////////////////////////////////

  @Override
  public final RepositoryDescription getRepositoryDescription() {
    return _repositoryDescription;
  }

  /**
   * Clears current cache.
   */
  @Override
  public void resetCache() {
    // Statistics are printed before clearing so they reflect the sizes at the time of the reset.
    printCacheStatistics();
    clearAllCaches();
  }

  /**
   * Method allows SC implementation to make actions which assure proper 
   * plugin state after being finalized.
   */
  public void shutdown() {}

  /**
   * Method checks the connection to source control according to the underlying implementation.
   *
   * @throws SourceControlException if connection fails.
   */
  public final void checkConnection() throws SourceControlException {
    String sOperation = "checkConnection()"; //$NON-NLS-1$

    PerformanceMeter meter = SCProfiler.getMeter( getClass(), sOperation );
    meter.start();
    try {
      doCheckConnection();
      // The last outcome is kept for getCheckConnectionStatus, which stays null until the first
      // check.
      _connectionState = Boolean.TRUE;
    }
    catch( SourceControlException sce ) {
      _connectionState = Boolean.FALSE;
      SetupProblemsUtil.reportSourceControlProblem( sce, _preferences.getContext() );
      _state.submitError( sOperation, "", sce ); //$NON-NLS-1$
      throw sce;
    }
    finally {
      meter.stop();
    }
  }

  /**
   * Get the file status with respect to the SC.
   *
   * @param file is a file
   * @return the file status
   * @throws SourceControlException
   */
  @Override
  public final IFileStatus getStatus( File file ) throws SourceControlException {
    String sLocalPath = file.getAbsolutePath();

    IFileStatus status = getStatusFromCache( sLocalPath );
    if( status != null ) {
      return status;
    }

    String sOperation = "getStatus(File)"; //$NON-NLS-1$
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), sOperation );
    meter.start();
    try {
      // Directories are resolved from cached child statuses or doIsControlled, not from the batch
      // status call.
      if( file.isDirectory() ) {
        status = getDirStatus( file );
      }
      else {
        status = doGetStatus( file );
      }

      // A successful call resets the operation's error record in the shared state. Failures are
      // submitted, and MIN_EXCEPTIONS_TO_DISABLE_SC is the documented count to disable
      // integration.
      _state.resetOperation( sOperation );
    }
    catch( SourceControlException sce ) {
      SetupProblemsUtil.reportSourceControlProblem( sce, _preferences.getContext() );
      _state.submitError( sOperation, file.getAbsolutePath(), sce );
      throw sce;
    }
    finally {
      meter.stop();
    }

    // A null status from a subclass is normalized before caching, so the cache never holds null
    // for a checked path.
    if( status == null ) {
      status = FileStatus.NOT_CONTROLLED;
    }

    addStatusToCache( sLocalPath, status );

    return status;
  }

  final protected IFileStatus getStatusFromCache( String sPath ) {
    if( _bEnableCacheRead ) {
      return _statusCache.get( sPath );
    }
    return null;
  }

  final protected void addStatusToCache( String sPath, IFileStatus status ) {
    if( _bEnableCacheWrite && status != null ) {
      _statusCache.put( sPath, status );
    }
  }
  
  private IFileStatus getDirStatus( File dir ) throws SourceControlException {
    IFileStatus result = null;
    File[] children = dir.listFiles();
    // listFiles returns null for non-directories or on I/O error. In that case the method falls
    // back to asking the SC about the directory itself.
    if( children != null ) {
      for( File child : children ) {
        IFileStatus childStatus = getStatusFromCache( child.getAbsolutePath() );
        if( childStatus != null ) {
          // One cached controlled child is enough to mark the directory controlled, without an SC
          // call. Uncached children are not queried.
          if( childStatus.isControlled() ) {
            result = new FileStatus( true, false );
            break;
          }
        }
      }
    }
    if( result == null ) {
      boolean bDirControlled = this.doIsControlled( dir.getAbsolutePath() );
      result = new FileStatus( bDirControlled, false );
    }
    return result;
  }

  /**
   * Gets the file status with respect to the SC.
   * If re-implementating please look at {@link AbstractSourceControl#doGetStatus(File[], IProgressMonitor)}.
   *
   * @param aFiles files to be checked
   * @param progress progress monitor to be reported to
   * @return <code>FilesStatus</code> object containing correlations between files and their states
   * @throws SourceControlException
   */
  public final FilesStatuses getStatus( File[] aFiles, IProgressMonitor progress ) throws SourceControlException,
    InterruptedException {
    FilesStatuses result = new FilesStatuses();
    File[] aFilesToCheck = null; // files which statuses need to be obtained from SC
    // When the status cache is empty, the per-file cache scan is skipped and every file goes to
    // the SC at once.
    if( _bEnableCacheRead && !_statusCache.isEmpty() ) {
      // get already existing statuses from cache
      List<File> notInCache = new ArrayList<File>( aFiles.length );
      for( File file : aFiles ) {
        IFileStatus status = getStatusFromCache( file.getAbsolutePath() );
        if( status != null ) {
          result.addStatus( file, status );
        }
        else {
          notInCache.add( file );
        }
      }
      aFilesToCheck = notInCache.toArray( new File[notInCache.size()] );
    }
    else {
      aFilesToCheck = aFiles;
    }

    // If every file was served from the cache, no SC call, meter or state reset happens.
    if( aFilesToCheck.length > 0 ) {
      String sOperation = "getStatus(File[])"; //$NON-NLS-1$
      PerformanceMeter meter = SCProfiler.getMeter( getClass(), sOperation );
      meter.start();
      try {
        File[] absoluteFiles = SourceControlUtil.toAbsoluteFiles( aFilesToCheck );

        FilesStatuses checked = doGetStatus( absoluteFiles, progress );

        // if initial paths were relative, map result back to 'aFilesToCheck'
        if( aFilesToCheck[0].isAbsolute() == false ) {
          FilesStatuses relStatuses = new FilesStatuses();
          for( int i = 0; i < aFilesToCheck.length; ++i ) {
            // Relies on toAbsoluteFiles keeping the input order and length, so index i in both
            // arrays refers to the same file.
            relStatuses.addStatus( aFilesToCheck[i], checked.getStatus( absoluteFiles[i] ) );
          }
          checked = relStatuses;
        }
        result.addAll( checked );
        _state.resetOperation( sOperation );
      }
      catch( SourceControlException sce ) {
        SetupProblemsUtil.reportSourceControlProblem( sce, _preferences.getContext() );
        // Only the first file's path is recorded for a batch failure.
        _state.submitError( sOperation, aFilesToCheck[0].getAbsolutePath(), sce );
        throw sce;
      }
      finally {
        meter.stop();
      }

      if( _bEnableCacheWrite ) {
        for( File file : aFilesToCheck ) {
          // Cached under the File key, while single-file lookups use the absolute path string. A
          // relative File therefore lands under a different key than a later getStatus(File)
          // lookup.
          _statusCache.put( file, result.getStatus( file ) );
        }
      }
    }
    log( NLS.getFormatted( "getStatus(File[{0}]): {1}", //$NON-NLS-1$
      new Object[]{ aFiles.length, result.size() } ) );

    return result;
  }

  /**
   * Gets the extended file status with respect to the SC.
   *
   * @param aFiles files to be checked
   * @param bRevisionDetails true if the method should return the working revision name and author as a part of the returned object
   * @param progress progress monitor to be reported to
   * @return <code>FileSatatuses</code> object containing correlations between files and their states
   * @throws SourceControlException
   * @throws InterruptedException
   */
  public FilesStatuses getStatus( File[] aFiles, boolean bRevisionDetails, IProgressMonitor progress ) 
    throws InterruptedException, SourceControlException {
    FilesStatuses statuses = getStatus( aFiles, progress );
    List<File> controlled = statuses.getControlled();
    // Modified files are dropped so history is fetched only for controlled, unmodified files.
    // Modified files keep their plain status in the detailed branch unless revision info is found
    // for them some other way.
    controlled.removeAll( statuses.getModified() );
    Map<File, HistoryTree> historyMap = null;
    if( !controlled.isEmpty() && bRevisionDetails ) {
      historyMap = getHistoryMapForWorkingRevisionInfo( controlled.toArray( new File[controlled.size()] ), progress );
    }
    for( File file : aFiles ) {
      IFileStatus status = file != null ? statuses.getStatus( file ) : null;

      if( status != null && status.isControlled() ) {
        if( !bRevisionDetails ) {
          // safe to invoke getWorkingRevision() due to preceding getStatus() call
          if( !(status instanceof IFileRevisionStatus) ) {
            status = new FileRevisionStatus( status.isControlled(), status.isModified(), getWorkingRevision( file ) );
            statuses.addStatus( file, status );
            addStatusToCache( file.getAbsolutePath(), status );
          }
        }
        else {
          // get rev info and additional details for controlled files
          RevisionInfo revisionInfo = getWorkingRevisionInfo( file, historyMap, status );
          if( revisionInfo != null ) {
            // The richer revision-info status is returned to the caller only. The cache keeps just
            // the lighter revision status built below.
            statuses.addStatus( file, new FileRevisionInfoStatus( status.isControlled(), status.isModified(), revisionInfo ) );
            // no added files
            if( !(status instanceof IFileRevisionStatus) ) {
              addStatusToCache( file.getAbsolutePath(),
                new FileRevisionStatus( status.isControlled(), status.isModified(), revisionInfo.getName() ) );
            }
          }
        }
      }
    }
    return statuses;
  }

  /**
   * Gives history map for given files to create status with working revision info object.
   *
   * @param files files to be checked
   * @param progress progress monitor to be reported to
   * @return history map for files
   * @throws InterruptedException
   * @throws SourceControlException
   */
  protected Map<File, HistoryTree> getHistoryMapForWorkingRevisionInfo( File[] files, IProgressMonitor progress ) 
    throws InterruptedException, SourceControlException {
    return getHistory( files, progress );
  }

  /**
   * Get working revision info of file.
   *
   * @param file file to be checked
   * @param historyMap history map with histories for multiple files
   * @param status status of the file
   * @return <code>RevisionInfo</code> object
   * @throws SourceControlException
   */
  final protected RevisionInfo getWorkingRevisionInfo( File file, Map<File, HistoryTree> historyMap, IFileStatus status )
    throws SourceControlException {
    // search in cache
    String sLocalPath = file.getAbsolutePath();
    RevisionInfo info = getWorkingRevisionInfoFromCache( sLocalPath );
    if( info != null ) {
      return info;
    }
    // not in cache, compute it
    info = doGetWorkingRevisionInfo( file, historyMap, status );
    if( info != null ) {
      // add for caching
      addWorkingRevisionToCache( sLocalPath, info.getName() );
      addLastAuthorToCache( sLocalPath, info.getAuthor() );
    }
    return info;
  }

  /**
   * Actually calculates Working Revision Information.
   *
   * @param file target file for which rev info will be given
   * @param historyMap map of <code>HistoryTree</code> objects for files
   * @param status status of the file
   * @return revision info of given file
   * @throws SourceControlException
   */
  protected RevisionInfo doGetWorkingRevisionInfo( File file, Map<File, HistoryTree> historyMap, IFileStatus status ) 
    throws SourceControlException {
    String sLocalPath = file.getAbsolutePath();
    // A null map means history was not requested, for example for an empty controlled list, so no
    // revision info can be built.
    if( historyMap == null ) {
      // no history for these files
      Logger.getLogger().warn( "No history for file: " + sLocalPath ); //$NON-NLS-1$
      return null;
    }
    HistoryTree history = historyMap.get( file );
    if( history == null || history.getCount() == 0 ) {
      // can't find history for this file
      Logger.getLogger().warn( "No or empty history for file: " + sLocalPath ); //$NON-NLS-1$
      
      return null;
    }

    Revision revision = null;
    if( history.getCount() == 1 ) { //there is single revision in history, we can just take info from it
      revision = history.getFirstRevision();
    }

    // For multi-revision histories, the working revision name comes from the status if it carries
    // one. Otherwise it comes from getWorkingRevision, which may itself hit the cache or the SC.
    if( revision == null ) {
      String sWorkingRevision = null;
      // there are multiple revisions we need to use getWorkingRevision() method
      if( status instanceof IFileRevisionStatus ) {
        // from status
        sWorkingRevision = ((IFileRevisionStatus)status).getWorkingRevision();
      }
      else {
        // alternative method call which may return revision from cache
        sWorkingRevision = getWorkingRevision( file );
      }
      if( sWorkingRevision != null ) {
        revision = history.getRevision( sWorkingRevision );
      }
    }
    if( revision != null ) {
      return new RevisionInfo( revision.getName(), revision.getDate(), revision.getAuthor(), revision.getComment() );
    }
    else {
      Logger.getLogger().warn( "Cannot get working revision for file: " + sLocalPath ); //$NON-NLS-1$
      return null;
    }
  }

  /**
   * Returns <code>RevisionInfo</code> object for file from cache, or <code>null</code> if search failed.
   *
   * @param sLocalPath path to target file
   * @return retrieved from cache <code>RevisionInfo</code> of file
   */
  protected RevisionInfo getWorkingRevisionInfoFromCache( String sLocalPath ) {
    // The default has no revision-info cache, so getWorkingRevisionInfo always recomputes unless a
    // subclass overrides this method.
    return null;
  }

  @Override
  public final boolean exists( IRepositoryPath path ) throws SourceControlException {
    boolean bExists = false;
    String sOperation = "exists(IRepPath)"; //$NON-NLS-1$
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), sOperation );
    meter.start();
    try {
      // Existence is delegated to doIsControlled with the repository path's external form rather
      // than a local path.
      bExists = doIsControlled( path.toExternalForm() );
      _state.resetOperation( sOperation );
    }
    catch( SourceControlException sce ) {
      SetupProblemsUtil.reportSourceControlProblem( sce, _preferences.getContext() );
      _state.submitError( sOperation, path.toExternalForm(), sce );
      throw sce;
    }
    finally {
      meter.stop();
    }
    return bExists;
  }

  public final boolean isEditable( File file ) throws SourceControlException {
    return isEditable( file.getAbsolutePath() );
  }

  public final void setEditable( File file, String comment ) throws SourceControlException {
    setEditable( file.getAbsolutePath(), comment );
  }

  protected final boolean isEditable( String sLocalPath ) throws SourceControlException {
    boolean bEditable = false;
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), "isEditable(String)" ); //$NON-NLS-1$
    meter.start();
    try {
      bEditable = doIsEditable( sLocalPath );
    }
    catch( SourceControlException sce ) {
      SetupProblemsUtil.reportSourceControlProblem( sce, _preferences.getContext() );
      throw sce;
    }
    finally {
      meter.stop();
    }
    return bEditable;
  }

  protected final void setEditable( String sLocalPath, String comment ) throws SourceControlException {
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), "setEditable(String)" ); //$NON-NLS-1$
    meter.start();
    try {
      doSetEditable( sLocalPath, comment );
    }
    catch( SourceControlException sce ) {
      SetupProblemsUtil.reportSourceControlProblem( sce, _preferences.getContext() );
      throw sce;
    }
    finally {
      meter.stop();
      // The caches are cleared even when the edit fails, because the file state may have changed
      // partway through.
      resetCache( sLocalPath );
    }
  }

  public final IRepositoryPath[] listFiles( IRepositoryPath path, boolean bRecursive ) throws SourceControlException {
    List<IRepositoryPath> result = new ArrayList<IRepositoryPath>();

    String sOperation = "listFiles(IRepPath)"; //$NON-NLS-1$
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), sOperation );
    meter.start();
    try {
      String[] asPaths = doListFiles( path.toExternalForm(), bRecursive );
      // A null listing from a subclass is treated as empty.
      if( asPaths != null ) {
        for( String sPath : asPaths ) {
          result.add( RepositoryPathUtil.toRepositoryPath( getProperties(), sPath ) );
        }
      }
      _state.resetOperation( sOperation );
    }
    catch( SourceControlException sce ) {
      SetupProblemsUtil.reportSourceControlProblem( sce, _preferences.getContext() );
      _state.submitError( sOperation, path.toExternalForm(), sce );
      throw sce;
    }
    finally {
      meter.stop();
    }

    return result.toArray( new IRepositoryPath[result.size()] );
  }

  public ListFilesResult[] listFilesFull( IRepositoryPath path ) throws SourceControlException {
    Logger.getLogger().debug( MessageFormat.format( "called listFilesFull for path={0}", path.toExternalForm() ) );
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), "listFilesFull(IRepPath)" );
    meter.start();
    try {
      return doListFilesFull( path );
    }
    finally {
      meter.stop();
    }
  }

  protected ListFilesResult[] doListFilesFull( IRepositoryPath path ) throws SourceControlException {
    Logger.getLogger().error( "Method doListFilesFull is not implemented!!!!" ); //$NON-NLS-1$
    return new ListFilesResult[0];
  }

  public Map<String, HistoryTree> findDeletedFiles( String sPath, Date startDate, Date endDate )
    throws SourceControlException {
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), "findDeletedFiles(String)" ); //$NON-NLS-1$
    meter.start();
    try {
      Map<String, HistoryTree> result = doFindDeletedFiles( sPath, startDate, endDate );
      // result.size() requires doFindDeletedFiles to return non-null. The default returns an empty
      // map.
      log( NLS.getFormatted( "findDeletedFiles({0}, {1}, {2}): {3}", new Object[]{ sPath, startDate, endDate, result.size() } ) );
      return result;
    }
    finally {
      meter.stop();
    }
  }

  /**
   * Returns list of changes for given directory between current branch and reference branch. It is up to developer to
   * decide about in this list should be included changes in current directory, or its subdirectories.
   *
   * @param dir the directory which should be compared with reference branch.
   * @param sReferenceBranch branch which is base for compare
   * @param monitor progress monitor
   * @return changes between current and reference branches.
   * @throws SourceControlException
   * @throws InterruptedException
   */
  public final List<Change> compareWithBranch( File dir, String sReferenceBranch, IProgressMonitor monitor ) 
    throws SourceControlException, InterruptedException {
    if( _bEnableCacheRead ) {
      // The key joins the absolute directory with the branch using '$', for example /ws/proj$main.
      // Copies are returned and stored so callers cannot alter the cached list.
      List<Change> changes = _compareBranchCache.get( dir.getAbsolutePath() + '$' + sReferenceBranch );
      if( changes != null ) {
        return new ArrayList<Change>( changes );
      }
    }
    String sOperation = "compareWithBranch(File)"; //$NON-NLS-1$
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), sOperation );
    meter.start();
    try {
      List<Change> result = doCompareWithBranch( dir, sReferenceBranch, monitor );
      if( _bEnableCacheWrite ) {
        _compareBranchCache.put( dir.getAbsolutePath() + '$' + sReferenceBranch, new ArrayList( result ) );
      }
      log( NLS.getFormatted( "compareWithBranch({0}, {1}): {2}", //$NON-NLS-1$
        new Object[]{ dir.getAbsolutePath(), sReferenceBranch, result.size() } ) );

      _state.resetOperation( sOperation );
      return result;
    }
    catch( SourceControlException e ) {
      SetupProblemsUtil.reportSourceControlProblem( e, _preferences.getContext() );
      _state.submitError( sOperation, dir.getAbsolutePath(), e );
      throw e;
    }
    finally {
      meter.stop();
    }
  }

  public final String getDefaultReferenceBranch( File dir ) throws SourceControlException {
    return doGetDefaultReferenceBranch( dir );
  }

  /**
   * Gets branch which may be used as base for compare. The default implementation does not support it.
   *
   * @throws SourceControlException
   */
  protected String doGetDefaultReferenceBranch( File dir ) throws SourceControlException {
    // The default throws, so callers of getDefaultReferenceBranch must handle the missing support.
    throw new SourceControlException( "Getting default reference branch not supported for: " + dir ); //$NON-NLS-1$
  }

  protected List<Change> doCompareWithBranch( File dir, String sReferenceBranch, IProgressMonitor monitor ) 
    throws SourceControlException, InterruptedException {
    return Collections.emptyList();
  }

  protected Map<String, HistoryTree> doFindDeletedFiles( String sPath, Date startDate, Date endDate )
    throws SourceControlException {
    return new HashMap<String, HistoryTree>();
  }

  @Override
  public IRepositoryPath getRepositoryPath( File file ) throws SourceControlException {
    String sRepositoryPath = getRepositoryPath( file.getAbsolutePath() );
    // An empty or null repository path becomes an empty RepositoryPath instead of being converted.
    if( UString.isEmpty( sRepositoryPath ) ) {
      return new RepositoryPath( "" ); //$NON-NLS-1$
    }
    return RepositoryPathUtil.toRepositoryPath( getProperties(), sRepositoryPath );
  }

  protected String getRepositoryPath( String path ) throws SourceControlException {
    String sRepositoryPath = null;
    if( _bEnableCacheRead ) {
      sRepositoryPath = _reposPathsCache.get( path );
      if( sRepositoryPath != null ) {
        return sRepositoryPath;
      }
    }

    sRepositoryPath = doGetRepositoryPathSafely( path );
    if( _bEnableCacheWrite ) {
      // The result is written even if null, so whatever the cache does with null governs whether
      // "not under control" is remembered.
      _reposPathsCache.put( path, sRepositoryPath );
    }

    return sRepositoryPath;
  }

  protected String doGetRepositoryPathSafely( String path ) throws SourceControlException {
    String sRepositoryPath = null;
    String sOperation = "getRepPath(String)"; //$NON-NLS-1$
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), sOperation );
    meter.start();
    try {
      sRepositoryPath = doGetRepositoryPath( path );
      _state.resetOperation( sOperation );
    }
    catch( SourceControlException sce ) {
      SetupProblemsUtil.reportSourceControlProblem( sce, _preferences.getContext() );
      // The operation name is passed where other callers pass the path, so error records for this
      // operation carry no path.
      _state.submitError( sOperation, sOperation, sce );
      throw sce;
    }
    finally {
      meter.stop();
    }
    return sRepositoryPath;
  }

  public final void add( File file, String comment ) throws SourceControlException {
    String sLocalPath = file.getAbsolutePath();
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), "add(File)" ); //$NON-NLS-1$
    meter.start();
    try {
      doAdd( sLocalPath, comment );
    }
    finally {
      meter.stop();
      // add, addDir, remove, update, revert and checkin all clear every cache in finally. The
      // default resetCache drops all entries, not just this path.
      resetCache( sLocalPath );
    }
  }

  @Override
  public final void addDir( File dir, String sComment, boolean bRecursive ) throws SourceControlException {
    String sLocalPath = dir.getAbsolutePath();
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), "addDir(File)" ); //$NON-NLS-1$
    meter.start();
    try {
      doAddDir( sLocalPath, sComment, bRecursive );
    }
    finally {
      meter.stop();
      resetCache( sLocalPath );
    }
  }

  public final void remove( File file, String comment ) throws SourceControlException {
    String sLocalPath = file.getAbsolutePath();
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), "remove(File)" ); //$NON-NLS-1$
    meter.start();
    try {
      doRemove( sLocalPath, comment );
    }
    finally {
      meter.stop();
      resetCache( sLocalPath );
    }
  }

  public final void update( File file, boolean bOverwriteLocalModifications, IProgressMonitor progress )
    throws SourceControlException {
    String sLocalPath = file.getAbsolutePath();
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), "update" );
    meter.start();
    try {
      doUpdate( sLocalPath, bOverwriteLocalModifications, progress );
    }
    finally {
      meter.stop();
      resetCache( sLocalPath );
    }
  }

  public void getContent( IRepositoryPath path, OutputStream out ) throws SourceControlException {
    updateToStream( path.toExternalForm(), null, out );
  }

  @Override
  public void getContent( IRepositoryPath path, String sRevision, OutputStream out ) throws SourceControlException {
    updateToStream( path.toExternalForm(), sRevision, out );
  }

  public final String getBranchName( File file ) throws SourceControlException {
    String sBranch = getBranchFromCache( file );
    if( sBranch != null ) {
      return sBranch;
    }

    String sOperation = "getBranchName(File)"; //$NON-NLS-1$
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), sOperation );
    meter.start();
    try {
      sBranch = doGetBranchName( file );
      log( sOperation, file.getPath(), sBranch );
      _state.resetOperation( sOperation );
    }
    catch( SourceControlException sce ) {
      SetupProblemsUtil.reportSourceControlProblem( sce, _preferences.getContext() );
      _state.submitError( sOperation, file.getAbsolutePath(), sce );
      throw sce;
    }
    finally {
      meter.stop();
    }

    addBranchToCache( file, sBranch );

    return sBranch;
  }

  final protected String getBranchFromCache( File file ) {
    if( _bEnableCacheRead ) {
      return _branchCache.get( file );
    }
    return null;
  }

  final protected void addBranchToCache( File file, String sBranch ) {
    // A null branch is not cached, so it is recomputed on every call.
    if( _bEnableCacheWrite && sBranch != null ) {
      _branchCache.put( file, sBranch );
    }
  }

  final protected void updateToStream( String sRepositoryPath, String sRevision, OutputStream out )
    throws SourceControlException {
    String sOperation = "updateToStream(String)"; //$NON-NLS-1$
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), sOperation );
    meter.start();
    try {
      doUpdateToStream( sRepositoryPath, sRevision, out );
      _state.resetOperation( sOperation );
    }
    catch( SourceControlException sce ) {
      SetupProblemsUtil.reportSourceControlProblem( sce, _preferences.getContext() );
      _state.submitError( sOperation, sRepositoryPath, sce );
      throw sce;
    }
    finally {
      meter.stop();
    }
  }

  @Override
  public final String getWorkingRevision( File file ) throws SourceControlException {
    return getWorkingRevision( file.getAbsolutePath() );
  }

  final protected String getWorkingRevision( String sPath ) throws SourceControlException {
    String sWorkingRevision = getWorkingRevisionFromCache( sPath );
    if( sWorkingRevision != null ) {
      return sWorkingRevision;
    }

    String sOperation = "getWorkingRevision(String)"; //$NON-NLS-1$
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), sOperation );
    meter.start();
    try {
      sWorkingRevision = doGetWorkingRevision( sPath );
      _state.resetOperation( sOperation );
    }
    catch( SourceControlException sce ) {
      SetupProblemsUtil.reportSourceControlProblem( sce, _preferences.getContext() );
      _state.submitError( sOperation, sPath, sce );
      throw sce;
    }
    finally {
      meter.stop();
    }

    addWorkingRevisionToCache( sPath, sWorkingRevision );

    return sWorkingRevision;
  }

  protected final String getWorkingRevisionFromCache( String sPath ) {
    if( _bEnableCacheRead ) {
      String sRevision = _revisionCache.get( sPath );
      if( sRevision != null ) {
        return sRevision;
      }
      else {
        IFileStatus status = _statusCache.get( sPath );
        // A status that already carries a working revision serves as a second cache for revisions.
        if( status instanceof IFileRevisionStatus ) {
          return ( (IFileRevisionStatus)status ).getWorkingRevision();
        }
      }
    }
    return null;
  }

  protected void addWorkingRevisionToCache( String sPath, String sWorkingRevision ) {
    // Empty or null revisions are not cached and will be looked up again.
    if( _bEnableCacheWrite && UString.isNonEmpty( sWorkingRevision ) ) {
      _revisionCache.put( sPath, sWorkingRevision );
    }
  }

  @Override
  public final HistoryTree getHistory( File file ) throws SourceControlException {
    return getHistory( file.getAbsolutePath() );
  }

  public final HistoryTree getHistory( IRepositoryPath path ) throws SourceControlException {
    return getHistory( path.toExternalForm() );
  }

  final protected HistoryTree getHistory( String sLocalPath ) throws SourceControlException {
    HistoryTree historyTree = getHistoryFromCache( sLocalPath );
    if( historyTree != null ) {
      return historyTree;
    }

    String sOperation = "getHistory(String)"; //$NON-NLS-1$
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), sOperation );
    meter.start();
    try {
      historyTree = doGetHistory( sLocalPath );
      _state.resetOperation( sOperation );
    }
    catch( SourceControlException sce ) {
      SetupProblemsUtil.reportSourceControlProblem( sce, _preferences.getContext() );
      _state.submitError( sOperation, sLocalPath, sce );
      throw sce;
    }
    finally {
      meter.stop();
    }

    addHistoryToCache( sLocalPath, historyTree );

    return historyTree;
  }

  protected HistoryTree getHistoryFromCache( String sPath ) {
    if( _bEnableCacheRead ) {
      return _historyCache.get( sPath );
    }
    return null;
  }

  protected void addHistoryToCache( String sPath, HistoryTree historyTree ) {
    if( _bEnableCacheWrite && historyTree != null ) {
      _historyCache.put( sPath, historyTree );
    }
  }

  public final Map<File, HistoryTree> getHistory( File[] files, IProgressMonitor progress )
    throws SourceControlException, InterruptedException {
    String[] paths = SourceControlUtil.toAbsolutePaths( files );
    Map<String, File> pathToFile = getFilesMap( paths, files );
    Map<String, HistoryTree> history = getHistory( paths, progress );
    Map<File, HistoryTree> result = new HashMap<File, HistoryTree>();
    for( Map.Entry<String, HistoryTree> entry : history.entrySet() ) {
      String path = entry.getKey();
      File file = pathToFile.get( path );
      // If toAbsolutePaths changed a path in a way that no longer matches the map, a new File is
      // built from the key, so callers may get File keys that differ from the ones they passed.
      if( file == null ) {
        file = new File( path );
      }
      result.put( file, entry.getValue() );
    }
    return result;
  }

  public final Map<IRepositoryPath, HistoryTree> getHistory( IRepositoryPath[] paths, IProgressMonitor progress )
    throws SourceControlException, InterruptedException {
    Map<String, IRepositoryPath> pathsMap = new HashMap<String, IRepositoryPath>();
    String[] asPaths = new String[paths.length];
    for( int i = 0; i < asPaths.length; i++ ) {
      asPaths[i] = paths[i].toExternalForm();
      pathsMap.put( asPaths[i], paths[i] );
    }
    Map<String, HistoryTree> history = getHistory( asPaths, progress );
    Map<IRepositoryPath, HistoryTree> result = new HashMap<IRepositoryPath, HistoryTree>();
    for( Map.Entry<String, HistoryTree> entry : history.entrySet() ) {
      // Keys unknown to pathsMap map to a null IRepositoryPath key.
      IRepositoryPath path = pathsMap.get( entry.getKey() );
      result.put( path, entry.getValue() );
    }
    return result;
  }

  final protected Map<String, HistoryTree> getHistory( String[] asPaths, IProgressMonitor progress )
    throws SourceControlException, InterruptedException {
    Map<String, HistoryTree> result = new HashMap<String, HistoryTree>();
    String[] asPathsToCheck = null;
    if( _bEnableCacheRead ) {
      List<String> notInCache = new ArrayList<String>();
      for( String sPath : asPaths ) {
        HistoryTree historyTree = getHistoryFromCache( sPath );
        if( historyTree != null ) {
          result.put( sPath, historyTree );
        }
        else {
          notInCache.add( sPath );
        }
      }
      asPathsToCheck = notInCache.toArray( new String[notInCache.size()] );
    }
    else {
      asPathsToCheck = asPaths;
    }

    if( asPathsToCheck.length == 0 ) {
      return result;
    }

    String sOperation = "getHistory(String[])"; //$NON-NLS-1$
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), sOperation );
    meter.start();
    try {
      Map<String, HistoryTree> historyMap = doGetHistory( asPathsToCheck, progress );
      result.putAll( historyMap );
      _state.resetOperation( sOperation );
    }
    catch( SourceControlException sce ) {
      SetupProblemsUtil.reportSourceControlProblem( sce, _preferences.getContext() );
      // Only the first uncached path is recorded for the error, even though the batch covered all
      // of them.
      _state.submitError( sOperation, asPathsToCheck[0], sce );
      throw sce;
    }
    finally {
      meter.stop();
    }

    if( _bEnableCacheWrite ) {
      for( String sPath : asPathsToCheck ) {
        // Paths missing from the result get a null history, which addHistoryToCache skips. Failed
        // paths are therefore retried next time.
        addHistoryToCache( sPath, result.get( sPath ) );
      }
    }

    String sMsg = NLS.getFormatted( "getHistory(String[{0}]): {1}", new Object[]{ asPaths.length, result.size() } ); //$NON-NLS-1$
    log( sMsg );
    return result;
  }

  @Override
  public final List<Difference> diff( File file ) throws SourceControlException {
    String path = file.getAbsolutePath();
    List<Difference> diffs = null;
    if( _bEnableCacheRead ) {
      diffs = _diffCache.get( path );
      if( diffs != null ) {
        return diffs;
      }
    }

    String sOperation = "diff(File)"; //$NON-NLS-1$
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), sOperation );
    meter.start();
    try {
      diffs = doDiff( path );
      _state.resetOperation( sOperation );
    }
    catch( SourceControlException sce ) {
      SetupProblemsUtil.reportSourceControlProblem( sce, _preferences.getContext() );
      _state.submitError( sOperation, file.getAbsolutePath(), sce );
      throw sce;
    }
    finally {
      meter.stop();
    }

    if( _bEnableCacheWrite ) {
      // The diff result is cached even if null or empty, subject to the cache's own handling of
      // null.
      _diffCache.put( path, diffs );
    }
    return diffs;
  }

  public final Map<File, List<Difference>> diff( File[] files, IProgressMonitor progress ) 
    throws SourceControlException, InterruptedException {
    String[] asLocalPaths = SourceControlUtil.toAbsolutePaths( files );
    Map<String, File> pathToFile = getFilesMap( asLocalPaths, files );
    Map<String, List<Difference>> diffs = diff( asLocalPaths, progress );
    Map<File, List<Difference>> result = new HashMap<File, List<Difference>>();
    for( Map.Entry<String, List<Difference>> entry : diffs.entrySet() ) {
      String path = entry.getKey();
      File file = pathToFile.get( path );
      if( file == null ) {
        file = new File( path );
      }
      result.put( file, entry.getValue() );
    }
    return result;
  }

  /**
   * Get list of <code>Difference</code>s between local repository and file system for local resources.
   *
   * @param asLocalPaths paths of files
   * @param progress progress reporter
   * @return list of <code>Difference</code>s
   * @throws SourceControlException
   * @throws InterruptedException
   *
   * @see com.ellelia.xtest.scontrol.AbstractSourceControl#doDiff(String[], IProgressMonitor)
   */
  final protected Map<String, List<Difference>> diff( String[] asLocalPaths, IProgressMonitor progress )
    throws SourceControlException, InterruptedException {
    Map<String, List<Difference>> result = new HashMap<String, List<Difference>>();
    List<String> notInCache = new ArrayList<String>();

    // search through cache
    if( _bEnableCacheRead ) {
      for( String asLocalPath : asLocalPaths ) {
        List<Difference> diffList = _diffCache.get( asLocalPath );
        if( diffList != null ) {
          result.put( asLocalPath, diffList );
        }
        else {
          notInCache.add( asLocalPath );
        }
      }
    }
    else {
      notInCache.addAll( Arrays.asList( asLocalPaths ) );
    }

    // Cache hits alone satisfy the request, so no SC call or meter is run.
    if( notInCache.isEmpty() ) {
      return result;
    }

    // get from SC
    String[] asNotInCache = notInCache.toArray( new String[notInCache.size()] );
    String sOperation = "diff(Path[])"; //$NON-NLS-1$
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), sOperation );
    meter.start();

    Map<String, List<Difference>> diffMap = null;
    try {
      diffMap = doDiff( asNotInCache, progress );
      _state.resetOperation( sOperation );
    }
    catch( SourceControlException e ) {
      SetupProblemsUtil.reportSourceControlProblem( e, _preferences.getContext() );
      _state.submitError( sOperation, asNotInCache[0], e );
      throw e;
    }
    finally {
      meter.stop();
    }

    // If doDiff returns null, nothing is cached and only cache hits are returned.
    if( diffMap != null ) {
      for( String element : asNotInCache ) {
        List<Difference> diffList = diffMap.get( element );
        if( diffList != null && !diffList.isEmpty() ) {
          result.put( element, diffList );
        }
        // to not make multiple calls to SC for files which really have no difs
        if( _bEnableCacheWrite ) {
          // Files with no differences are cached as an empty list, so repeat calls do not go back
          // to the SC. They are still left out of the returned map.
          diffList = diffList != null ? diffList : Collections.<Difference>emptyList();
          _diffCache.put( element, diffList );
        }
      }
    }

    return result;
  }

  public final List<Difference> diff( File file, Revision revision ) throws SourceControlException {
    String sOperation = "diff(File, Rev)"; //$NON-NLS-1$
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), sOperation );
    meter.start();
    try {
      List<Difference> result = doDiff( file.getAbsolutePath(), revision );
      _state.resetOperation( sOperation );
      return result;
    }
    catch( SourceControlException e ) {
      SetupProblemsUtil.reportSourceControlProblem( e, _preferences.getContext() );
      _state.submitError( sOperation, file.getAbsolutePath(), e );
      throw e;
    }
    finally {
      meter.stop();
    }
  }

  @Override
  public final List<Difference> diff( File file, Revision rev1, Revision rev2 ) throws SourceControlException {
    return diff( file.getAbsolutePath(), rev1, rev2 );
  }

  @Override
  public final List<Difference> diff( IRepositoryPath path, Revision rev1, Revision rev2 )
    throws SourceControlException {
    return diff( path.toExternalForm(), rev1, rev2 );
  }

  final protected List<Difference> diff( String sPath, Revision rev1, Revision rev2 ) throws SourceControlException {
    String sOperation = "diff(IRepPath, Rev, Rev)"; //$NON-NLS-1$
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), sOperation );
    meter.start();
    try {
      List<Difference> result = doDiff( sPath, rev1, rev2 );
      _state.resetOperation( sOperation );
      return result;
    }
    catch( SourceControlException sce ) {
      SetupProblemsUtil.reportSourceControlProblem( sce, _preferences.getContext() );
      _state.submitError( sOperation, sPath, sce );
      throw sce;
    }
    finally {
      meter.stop();
    }
  }

  public FileAnnotations getAnnotations( File file ) throws SourceControlException {
    return getAnnotations( file.getAbsolutePath() );
  }

  final protected FileAnnotations getAnnotations( String sPath ) throws SourceControlException {
    FileAnnotations annotations = null;
    if( _bEnableCacheRead ) {
      annotations = _annotateCache.get( sPath );
      if( annotations != null ) {
        return annotations;
      }
    }

    String sOperation = "getAnnotations(String)"; //$NON-NLS-1$
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), sOperation );
    meter.start();
    try {
      annotations = doGetAnnotations( sPath );
      if( annotations != null ) {
        // Only the compacted form is cached and returned.
        annotations = annotations.getCompacted();
      }
      _state.resetOperation( sOperation );
    }
    catch( SourceControlException sce ) {
      SetupProblemsUtil.reportSourceControlProblem( sce, _preferences.getContext() );
      _state.submitError( sOperation, sPath, sce );
      throw sce;
    }
    catch( NullPointerException npe ) {
      Logger.getLogger().warn( npe );
    }
    finally {
      meter.stop();
    }

    if( _bEnableCacheWrite ) {
      // Null annotations are passed to the cache as well, so whether unavailable annotations are
      // remembered depends on the cache.
      _annotateCache.put( sPath, annotations );
    }
    return annotations;
  }

  public FileAnnotations getCachedAnnotations( String sPath ) {
    return _annotateCache.get( sPath );
  }
  
  public List<Difference> getCachedDiffs( String sPath ) {
    return _diffCache.get( sPath );
  }

  final public String[] getLastAuthors( File file ) throws SourceControlException {
    String[] asAuthors = null;
    String sLocalPath = file.getAbsolutePath();

    if( _bEnableCacheRead ) {
      // search first in 'Annotations' cache
      FileAnnotations annotations = _annotateCache.get( sLocalPath );
      if( annotations != null ) {
        asAuthors = annotations.getLastAuthors();
      }
      else {
        // then in 'Authors' cache
        asAuthors = _authorsCache.get( sLocalPath );
      }

      if( asAuthors != null ) {
        return asAuthors;
      }
    }

    String sOperation = "getLastAuthors(File)"; //$NON-NLS-1$
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), sOperation );
    meter.start();
    try {
      ISourceControlHelper helper = getHelper();

      // Only a helper that does not use the annotate calculator takes the annotations path. A null
      // helper falls through to AnnotateCalculator.
      if( helper != null && !helper.isUsingAnnotateCalculator() ) {

        // get annotations
        FileAnnotations annotations = getAnnotations( sLocalPath );

        // apply local differences
        if( annotations != null && !annotations.isMergedWithLocalDiffs() ) {
          List<Difference> diffList = diff( file );
          annotations.applyLocalDifferences( diffList );
        }

        // extract authors/revisions
        asAuthors = annotations != null ? annotations.getLastAuthors() : null;
      }
      else {
        // calculate in annotates calculator
        asAuthors = AnnotateCalculator.getLastAuthors( this, file );
      }
      _state.resetOperation( sOperation );
    }
    catch( SourceControlException e ) {
      SetupProblemsUtil.reportSourceControlProblem( e, _preferences.getContext() );
      _state.submitError( sOperation, file.getAbsolutePath(), e );
      throw e;
    }
    finally {
      meter.stop();
    }

    if( _bEnableCacheWrite ) {
      _authorsCache.put( sLocalPath, asAuthors );
    }
    return asAuthors;
  }

  final public ChangeSet getChangeSet( String sId ) throws SourceControlException {
    ChangeSet changeset = null;

    if( _bEnableCacheRead ) {
      changeset = _changesetCache.get( sId );
      if( changeset != null ) {
        return changeset;
      }
    }

    String sOperation = "getChangeSet(String)"; //$NON-NLS-1$
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), sOperation );
    meter.start();
    try {
      // The default returns an empty change set with the same id, and that is what gets cached.
      changeset = doGetChangeset( sId );
      _state.resetOperation( sOperation );
    }
    catch( SourceControlException sce ) {
      SetupProblemsUtil.reportSourceControlProblem( sce, _preferences.getContext() );
      _state.submitError( sOperation, sId, sce );
      throw sce;
    }
    finally {
      meter.stop();
    }

    if( _bEnableCacheWrite ) {
      _changesetCache.put( sId, changeset );
    }

    return changeset;
  }

  public final void revert( File file ) throws SourceControlException {
    String sLocalPath = file.getAbsolutePath();
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), "revert(File)" );
    meter.start();
    try {
      doRevert( sLocalPath );
    }
    finally {
      meter.stop();
      resetCache( sLocalPath );
    }
  }

  public final void checkin( File file, String comment ) throws SourceControlException {
    String sLocalPath = file.getAbsolutePath();
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), "checkin(File)" ); //$NON-NLS-1$
    meter.start();
    try {
      doCheckin( sLocalPath, comment );
    }
    finally {
      meter.stop();
      resetCache( sLocalPath );
    }
  }

  public final File[] excludeIgnored( File[] aFiles, IProgressMonitor progress ) throws SourceControlException,
    InterruptedException {
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), "filterIgnored(File[])" ); //$NON-NLS-1$
    meter.start();
    try {
      File[] acceptedFiles = doExcludeIgnored( aFiles, progress );
      String sMsg = NLS.getFormatted( "excludeIgnored(File[{0}]): {1}", new Object[]{ aFiles.length, acceptedFiles.length } ); //$NON-NLS-1$
      log( sMsg );
      return acceptedFiles;
    }
    finally {
      meter.stop();
    }
  }

  final public String getLastAuthor( File file ) throws SourceControlException {
    String sLastAuthor = null;

    if( _bEnableCacheRead ) {
      sLastAuthor = _lastAuthorCache.get( file.getAbsolutePath() );
      if( sLastAuthor != null ) {
        return sLastAuthor;
      }
    }

    String sOperation = "getLastAuthor(File)"; //$NON-NLS-1$
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), sOperation );
    meter.start();
    try {
      sLastAuthor = doGetLastAuthor( file );
      String sMsg = NLS.getFormatted( "lastAuthor({0}): {1}", new Object[]{ file.getName(), sLastAuthor } ); //$NON-NLS-1$
      log( sMsg );
      _state.resetOperation( sOperation );
    }
    catch( SourceControlException e ) {
      SetupProblemsUtil.reportSourceControlProblem( e, _preferences.getContext() );
      _state.submitError( sOperation, file.getAbsolutePath(), e );
      throw e;
    }
    finally {
      meter.stop();
    }

    // Empty or null authors are not cached.
    addLastAuthorToCache( file.getAbsolutePath(), sLastAuthor );

    return sLastAuthor;
  }

  final protected void addLastAuthorToCache( String sLocalPath, String sLastAuthor ) {
    if( _bEnableCacheWrite && UString.isNonEmpty( sLastAuthor ) ) {
      _lastAuthorCache.put( sLocalPath, sLastAuthor );
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // Methods from Object
  // //////////////////////////////////////////////////////////////////////////////

  @Override
  public String toString() {
    String sVendorId = getProperties().getVendorId();
    final StringBuffer buffer = new StringBuffer( "SourceControlImpl:" ); //$NON-NLS-1$
    buffer.append( sVendorId );
    return buffer.toString();
  }

  @Override
  public boolean equals( Object obj ) {
    // Equality is based only on the repository description, so any ISourceControl for the same
    // repository is equal, whatever its type.
    if( !( obj instanceof ISourceControl ) ) {
      return false;
    }
    ISourceControl sc = (ISourceControl)obj;
    return _repositoryDescription.equals( sc.getRepositoryDescription() );
  }

  @Override
  public int hashCode() {
    return _repositoryDescription.hashCode();
  }

  //////////////////////////////////////////////////////////////////////////////
  // Helper methods
  // //////////////////////////////////////////////////////////////////////////////

  /**
   * Creates and returns map of file -> path in sc correlations.
   *
   * @param asPaths paths as {@code String[]}
   * @param aFiles files as {@code File[]}
   * @return map of {@code File} -> {@code String} correlations
   */
  protected Map<File, String> getPathsMap( String[] asPaths, File[] aFiles ) {
    Map<File, String> pathsMap = new HashMap<File, String>();
    // Both helpers assume the two arrays are parallel and of equal length. On duplicate keys the
    // later entry wins.
    for( int i = 0; i < aFiles.length; i++ ) {
      pathsMap.put( aFiles[i], asPaths[i] );
    }
    return pathsMap;
  }

  /**
   * Creates copy of submitted array replacing files with paths.
   *
   * @param requestArray array of files
   * @param pathsMap map of {@code File} -> {@code String} correlations
   * @return paths array
   */
  protected String[] getPathsArray( File[] requestArray, Map<File, String> pathsMap ) {
    String[] result = new String[requestArray.length];
    for( int i = 0; i < requestArray.length; i++ ) {
      // Files missing from the map give null entries.
      result[i] = pathsMap.get( requestArray[i] );
    }
    return result;
  }

  /**
   * Creates and returns map of path in sc -> file correlations.
   *
   * @param asPaths paths as {@code String[]}
   * @param aFiles files as {@code File[]}
   * @return map of {@code String} -> {@code File} correlations
   */
  protected Map<String, File> getFilesMap( String[] asPaths, File[] aFiles ) {
    Map<String, File> filesMap = new HashMap<String, File>();
    for( int i = 0; i < aFiles.length; i++ ) {
      filesMap.put( asPaths[i], aFiles[i] );
    }
    return filesMap;
  }

  //////////////////////////////////////////////////////////////////////////////
  // Logging methods
  //////////////////////////////////////////////////////////////////////////////

  protected static void log( String sMessage ) {
    Logger.getLogger().info( sMessage );
  }

  protected static void log( String sMethod, String sArgument ) {
    // The Object cast selects the overload that takes an Object result, avoiding ambiguity with
    // the boolean and int forms.
    log( sMethod, sArgument, (Object)null );
  }

  /**
   * Logs method invocation in context of <code>sArgument</code>.
   *
   * @param sMethod
   * @param sArgument
   * @param bResult
   */
  protected static void log( String sMethod, String sArgument, boolean bResult ) {
    log( sMethod, sArgument, bResult ? Boolean.TRUE : Boolean.FALSE );
  }

  protected static void log( String sMethod, String sArgument, int iResult ) {
    // Boxes the int so it goes to the Object overload. Without the boxing the call would resolve
    // back to this method and recurse.
    log( sMethod, sArgument, new Integer( iResult ) );
  }

  protected static void log( String sMethod, Object[] asArgs, int iResult ) {
    // Same as above: boxing picks the Object-result overload.
    log( sMethod, asArgs, new Integer( iResult ) );
  }

  protected static void log( String sMethod, String sArgument, Object result ) {
    log( sMethod, new String[]{ sArgument }, result );
  }

  protected static void log( String sMethod, Object[] asArgs ) {
    log( sMethod, asArgs, (Object)null );
  }

  protected static void log( String sMethod, Object[] asArgs, Object result ) {
    final StringBuilder sbMessage = new StringBuilder( 128 );
    sbMessage.append( sMethod );
    sbMessage.append( "(" ); //$NON-NLS-1$
    for( int i = 0; i < asArgs.length; i++ ) {
      sbMessage.append( asArgs[i] );
      if( i < asArgs.length - 1 ) {
        sbMessage.append( ", " ); //$NON-NLS-1$
      }
    }
    sbMessage.append( ")" ); //$NON-NLS-1$
    // A null result omits the ": result" suffix, for example "update(/a.txt)".
    if( result != null ) {
      sbMessage.append( ": " ); //$NON-NLS-1$
      sbMessage.append( result );
    }
    log( sbMessage.toString() );
  }

  /**
   * Check if <code>sComment</code> need to be added to source control
   * system from file.
   *
   * @param sComment a comment to be added to SC
   * @return <code>true</code> if the comment should be added from file
   */
  public static boolean isMultiLineComment( String sComment ) {
    // Any newline, including a single trailing one, counts as multi-line.
    if( sComment != null && sComment.indexOf( '\n' ) >= 0 ) {
      return true;
    }
    return false;
  }

  /**
   * Writes <code>sMultiLineComment</code> to a new temp file and returns that file.
   *
   * @param sMultiLineComment comment to be added to SC and thus written to file
   * @return the comment file instance or <code>null</code> if writing failed
   */
  public static File createCommentFile( IScmPreferences preferences, String sMultiLineComment ) {
    FileOutputStream out = null;
    IParasoftServiceContext ctx = preferences.getContext();
    try {
      File commentFile = FileUtil.createTempFile( ctx, "comment", null );
      out = new FileOutputStream( commentFile );
      // The comment is written in the platform's native encoding. The stream is closed in finally
      // whether or not the write succeeded.
      out.write( sMultiLineComment.getBytes( EncodingUtil.getNativeEncoding() ) );
      return commentFile;
    }
    catch( IOException e ) {
      Logger.getLogger().warn( e );
      return null;
    }
    finally {
      IOUtils.close( out );
    }
  }

  /**
   * Correctly converts <code>boolean</code> value to <code>Boolean</code> object.
   *
   * @param bValue the <code>boolean</code> value to convert
   * @return converted object
   */
  protected Boolean toBoolean( boolean bValue ) {
    return bValue ? Boolean.TRUE : Boolean.FALSE;
  }

  /**
   * Resets cache to default state. If you override this method, please call super.resetCache(String).
   *
   * @param sLocalPath affected resource
   */
  protected void resetCache( String sLocalPath ) {
    clearAllCaches();
  }

  /**
   * Returns helper instance associated with this SCProvider or <code>null</code> if one is not available.
   *
   * @return helper
   */
  @Override
  public ISourceControlHelper getHelper() {
    String sVendorId = getRepositoryDescription().getVendorId();
    return ScmUtil.getHelper( sVendorId );
  }

  public boolean isInvalid() {
    return _state.isInvalid();
  }

  public boolean isUnrecoverableError() {
    return _state.isUnrecoverableError();
  }

  public List<SourceControlException> getExceptions() {
    return _state.getExceptions();
  }

  public Boolean getCheckConnectionStatus() {
    return _connectionState;
  }

  /**
   * Also resets the error and invalid state, so accumulated failures are forgotten.
   */
  private void clearAllCaches() {
    Logger.getLogger().info( "RESET SOURCE CONTROL CACHE" );
    _annotateCache.clear();
    _authorsCache.clear();
    _historyCache.clear();
    _diffCache.clear();
    _revisionCache.clear();
    _statusCache.clear();
    _compareBranchCache.clear();
    _reposPathsCache.clear();
    _branchCache.clear();
    _changesetCache.clear();
    _lastAuthorCache.clear();
    _state.reset();
  }

  private void printCacheStatistics() {
    StringBuffer buffer = new StringBuffer( "SOURCE CONTROL CACHE STATISTICS: " ).append( IStringConstants.LINE_SEPARATOR );
    String sInvalid = String.valueOf( _state.isInvalid() );
    buffer.append( "  Invalid: " ).append( sInvalid ).append( IStringConstants.LINE_SEPARATOR );
    buffer.append( "  Annotations cache:   " ).append( _annotateCache.size() ).append( IStringConstants.LINE_SEPARATOR );
    buffer.append( "  Authors cache:       " ).append( _authorsCache.size() ).append( IStringConstants.LINE_SEPARATOR );
    buffer.append( "  History cache:       " ).append( _historyCache.size() ).append( IStringConstants.LINE_SEPARATOR );
    buffer.append( "  Status cache:        " ).append( _statusCache.size() ).append( IStringConstants.LINE_SEPARATOR );
    buffer.append( "  Diff cache:          " ).append( _diffCache.size() ).append( IStringConstants.LINE_SEPARATOR );
    buffer.append( "  Revisions cache:     " ).append( _revisionCache.size() ).append( IStringConstants.LINE_SEPARATOR );
    buffer.append( "  Rep paths cache:     " ).append( _reposPathsCache.size() ).append( IStringConstants.LINE_SEPARATOR );
    buffer.append( "  Branch cache:        " ).append( _branchCache.size() ).append( IStringConstants.LINE_SEPARATOR );
    buffer.append( "  Changeset cache:     " ).append( _changesetCache.size() ).append( IStringConstants.LINE_SEPARATOR );
    buffer.append( "  Comp. branches cache:" ).append( _compareBranchCache.size() ).append( IStringConstants.LINE_SEPARATOR );
    buffer.append( "  Last author cache:   " ).append( _lastAuthorCache.size() ).append( IStringConstants.LINE_SEPARATOR );
    Logger.getLogger().debug( buffer.toString() );
  }

}
