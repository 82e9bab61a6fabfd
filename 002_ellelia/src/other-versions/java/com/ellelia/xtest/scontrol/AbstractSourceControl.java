package com.ellelia.xtest.scontrol;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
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
import com.ellelia.xtest.scontrol.api.IFileStatus;
import com.ellelia.xtest.scontrol.api.IFullFileStatus;
import com.ellelia.xtest.scontrol.api.IRepositoryCredentials;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.ISourceControlHelper;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.Revision;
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

public abstract class AbstractSourceControl implements IEditableSourceControl {

  /**
   * Repository description.
   */
  protected final RepositoryDescription _repositoryDescription;
  private final SourceControlMethodCache<FileAnnotations> _annotateCache;
  private final SourceControlMethodCache<String[]> _authorsCache;
  protected final SourceControlMethodCache<HistoryTree> _historyCache;

  /**
   * Reading and writing the caches are controlled separately; with reads off, results are still
   * stored unless writes are turned off as well.
   */
  protected boolean _bEnableCacheRead = true;
  protected boolean _bEnableCacheWrite = true;
  protected final SourceControlMethodCache<List<Change>> _compareBranchCache;
  private final SourceControlMethodCache<List<Difference>> _diffCache;
  private final SourceControlMethodCache<IFileStatus> _statusCache;
  private final SourceControlMethodCache<String> _revisionCache;
  private final SourceControlMethodCache<String> _branchCache;
  protected final SourceControlMethodCache<String> _reposPathsCache;
  private final SourceControlMethodCache<ChangeSet> _changesetCache;
  private final SourceControlMethodCache<String> _lastAuthorCache;

  protected final IScmPreferences _preferences;
  private final SourceControlState _state;
  /**
   * Null until checkConnection has run; afterwards it holds the outcome of the most recent check.
   */
  private Boolean _connectionState = null;

  //
  // Support for logging
  //

  protected static final String LOG_ADD_METHOD = "add";
  protected static final String LOG_ADDDIR_METHOD = "addDir";
  protected static final String LOG_IMPORTDIR_METHOD = "importDir";
  protected static final String LOG_DIFF_METHOD = "diff";
  protected static final String LOG_CHECKIN_METHOD = "checkin";
  protected static final String LOG_ISCONTROLLED_METHOD = "isControlled";
  protected static final String LOG_ISMODIFIED_METHOD = "isModified";
  protected static final String LOG_UPDATE_METHOD = "update";
  protected static final String LOG_UPDATETOSTREAM_METHOD = "updateToStream";
  protected static final String LOG_GETANNOTATIONS_METHOD = "getAnnotations";

  //
  // Other constants
  //

  protected static final int MIN_EXCEPTIONS_TO_DISABLE_SC = 20;

  //
  // Contructors
  //

  /**
   * Initializes with the given repository description.
   */
  protected AbstractSourceControl( RepositoryDescription repository, IScmPreferences preferences ) {
    _repositoryDescription = repository;
    _preferences = preferences;
    IParasoftServiceContext context = _preferences.getContext();
    _annotateCache = SourceControlMethodCache.newAnnotateCache( this, context );
    _authorsCache = SourceControlMethodCache.newAuthorsCache( this, context );
    _historyCache = SourceControlMethodCache.newHistoryCache( this, context );
    _diffCache = SourceControlMethodCache.newDiffCache( this, context );
    _statusCache = SourceControlMethodCache.newStatusCache( this, context );
    _compareBranchCache = SourceControlMethodCache.newCompareBranchCache( this, context );
    _branchCache = SourceControlMethodCache.newBranchCache();
    _revisionCache = SourceControlMethodCache.newRevisionCache();
    _reposPathsCache = SourceControlMethodCache.newRepositoryPathCache();
    _changesetCache = SourceControlMethodCache.newChangesetCache();
    _lastAuthorCache = SourceControlMethodCache.newLastChangeAuthorsCache();
    _state = new SourceControlState( _repositoryDescription );
  }

  //
  // Methods
  //

  /**
   * Returns <code>true</code> if the cache read is enabled, false otherwise.
   */
  final public boolean isCacheReadEnabled() {
    return _bEnableCacheRead;
  }

  /**
   * Sets the cache read enabled or disabled.
   */
  final public void setCacheReadEnabled( boolean bEnable ) {
    _bEnableCacheRead = bEnable;
  }

  /**
   * Sets the cache write enabled or disabled.
   */
  final public void setCacheWriteEnabled( boolean bEnable ) {
    _bEnableCacheWrite = bEnable;
  }

  /**
   * Sets the cache enabled or disabled.
   */
  final public void setCacheEnabled( boolean bEnabled ) {
    setCacheReadEnabled( bEnabled );
    setCacheWriteEnabled( bEnabled );
  }

  /**
   * Returns the repository properties.
   */
  final public IRepositoryProperties getProperties() {
    return _repositoryDescription.getRepositoryProperties();
  }

  /**
   * Returns the repository credentials.
   */
  final public IRepositoryCredentials getCredentials() {
    return _repositoryDescription.getRepositoryCredentials();
  }

  final public IScmPreferences getPreferences() {
    return _preferences;
  }

  /**
   * Checks connection to repository. This method should be invoked before other operations.
   * Connection credentials should be passed with constructor.
   * @throws SourceControlException thrown info error.
   */
  abstract protected void doCheckConnection() throws SourceControlException;

  /**
   * Checks if a given local file is controlled by this source control.
   * @param sPath Local path to the tested file (can be a directory).
   * @throws SourceControlException thrown in error.
   */
  abstract protected boolean doIsControlled( final String sPath ) throws SourceControlException;

  /**
   * Checks if a given local file is editable in this source control.
   * If it is locked or temporarily read-only the return value should be <code>false</code>.
   * @param sLocalPath Local path to the current file.
   * @throws SourceControlException Thrown in error.
   */
  abstract protected boolean doIsEditable( final String sLocalPath ) throws SourceControlException;

  /**
   * Lists all controlled files below the given repository path.
   * @param sPath Repository path.
   * @param bRecursive Flag indicating whether subdirectories should be searched.
   * @return array of repository paths or not null.
   * @throws SourceControlException Thrown in error.
   */
  abstract protected String[] doListFiles( final String sPath, boolean bRecursive ) 
    throws SourceControlException;

  /**
   * Returns repository path of controlled file.
   * @param sPath Path to file.
   * @return repository path.
   * @throws SourceControlException thrown info error or if the working directory is not
   * controlled by this source control.
   */
  abstract protected String doGetRepositoryPath( final String sPath ) throws SourceControlException;

  /**
   * Sets given local file to be edited (typically unlocks the file).
   * Implementations of this method should be able to accept already edited
   * files as well (i.e. callers do not call "isEditable()" before invoking
   * this method).
   * @param sLocalPath Local path to the current file.
   * @param sComment A comment that will be used to put into repository.
   * @throws SourceControlException Thrown in error.
   */
  abstract protected void doSetEditable( final String sLocalPath, final String sComment )
    throws SourceControlException;

  /**
   * Checks in a given local file (save changes to the repository).
   * @param sLocalPath Local path to the current file.
   * @param sComment A comment that will be used to put into repository.
   * @throws SourceControlException Thrown in error.
   */
  abstract protected void doCheckin( final String sLocalPath, final String sComment )
    throws SourceControlException;

  /**
   * Updates given local file with version previously commited to repository.
   * @param sLocalPath Local path to the current file.
   * @param bOverwriteLocalModifications If set to false, the file will be updated only if there are no local changes.
   * @throws SourceControlException Thrown in error.
   */
  abstract protected void doUpdate( final String sLocalPath, boolean bOverwriteLocalModifications )
    throws SourceControlException;


  /**
   * Updates given repository file (do not invoke this method, use the equivalent signature using IRepositoryPath).
   * @param sRepositoryPath Repository path to the current file.
   * @param sRevision Revision of this file.
   * @param out Output stream to which the contents will be written to.
   * @throws SourceControlException Thrown in error.
   */
  abstract protected void doUpdateToStream( final String sRepositoryPath, String sRevision, OutputStream out )
    throws SourceControlException;

  /**
   * Adds given local file to repository.<br>
   * Implementations of this method should throw error when the filePath points to
   * an UNCONTROLLED directory.
   * @param sLocalPath Local path to the current file.
   * @param sComment A comment that will be used to put into repository.
   * @throws SourceControlException Thrown in error.
   */
  abstract protected void doAdd( final String sLocalPath, final String sComment )
    throws SourceControlException;

  /**
   * Adds given local directory and all new subdirectories and files to repository.<br>
   * If the directory is UNCONTROLLED it should also be added to SC.<br>
   * @param sLocalPath Local path to the current file.
   * @param sComment A comment that will be used to put into repository.
   * @throws SourceControlException Thrown in error.
   */
  abstract protected void doAddDir( final String sLocalPath, final String sComment, final boolean bRecursive )
    throws SourceControlException;

  /**
   * Removes given local file from repository.
   * @param sLocalPath Local path to the current file.
   * @param sComment A comment that will be used to put into repository.
   * @throws SourceControlException Thrown in error.
   */
  abstract protected void doRemove( final String sLocalPath, final String sComment )
    throws SourceControlException;

  /**
   * Returns revision number of the specified local file. Returns empty string if the file was added, but not yet committed to repository.
   * Returns <code>null</code> if working copy is modified since the last commit.
   * @throws SourceControlException Thrown in error.
   */
  abstract protected String doGetWorkingRevision( final String sPath )
    throws SourceControlException;

  /**
   * Returns differences between current version of the specified local file and
   * the one from repository.
   * @param sPath Local path to the current file.
   * @throws SourceControlException Thrown in error.
   */
  abstract protected List<Difference> doDiff( final String sPath )
    throws SourceControlException;

  /**
   * Returns differences between given revision number of the specified local file and
   * the one from repository.
   * @param sPath <b>Local</b> path to the file.
   * @param rev The <b>local</b> revision number.
   * @throws SourceControlException Thrown in error.
   */
  abstract protected List<Difference> doDiff( final String sPath, final Revision rev )
    throws SourceControlException;

  /**
   * Returns differences between two revisions of the specified local file.
   * @param sPath <b>Local</b> path to the file.
   * @param revision1 The <b>local</b> revision version 1.
   * @param revision2 The <b>local</b> revision version 2.
   * @throws SourceControlException Thrown in error.
   */
  abstract protected List<Difference> doDiff( final String sPath, final Revision revision1, final Revision revision2 )
    throws SourceControlException;

  /**
   * Returns revision histories for the specified local file.
   * @param sPath <b>Local</b> path to the file.
   * @throws SourceControlException Thrown in error.
   */
  abstract protected HistoryTree doGetHistory( String sPath )
    throws SourceControlException;

  /**
   * Returns text annotation for a specified local path.
   * If the file is not controlled by this repository or it is not a text file,
   * <code>null</code> is returned.
   * @param sPath <b>Local</b> path to the file for which the annotation is to be obtained.
   * @throws SourceControlException Thrown in error.
   */
  abstract protected FileAnnotations doGetAnnotations( final String sPath )
    throws SourceControlException;

  /**
   * Filters given array of local files returning only these under source version management.
   * Default implementation returns the given array unchanged.
   * @param aLocalPaths non-empty array of local paths.
   * @return Returns array of files this repository manages (array can be smaller). Never returns null.
   * @throws SourceControlException Thrown in error.
   */
  protected File[] doExcludeIgnored( final File[] aLocalPaths, final IProgressMonitor progress )
    throws SourceControlException, InterruptedException {
    return aLocalPaths;
  }


  /**
   * Returns branches name of the specified local file.
   * @param file Local file which branches name is obtained.
   * @throws SourceControlException Thrown in error.
   */
  abstract protected String doGetBranchName( final File file ) throws SourceControlException;

  /**
   * Returns the name of the user that changed the most recent revision of the given file.
   */
  protected String doGetLastAuthor( final File file ) throws SourceControlException {
    // A history with exactly one revision is answered from that revision directly. Otherwise the
    // working revision is looked up and the first entry of its history list supplies the author.
    // That entry is taken as the most recent change.
    final HistoryTree historyTree = getHistory( file );
    final Revision workingRevision =
      historyTree.getCount() == 1
        ? historyTree.getFirstRevision()
        : null;
    
    // Reached when the history has zero or several revisions: the working revision is then
    // resolved and its history list consulted.
    if( !( workingRevision != null ) ) {
      final String workingRevisionName = getWorkingRevision( file );
      final List<Revision> workingHistory = historyTree.getHistory( workingRevisionName );
      // A null list means the working revision name is not in the tree; an empty list means it is
      // there but has no entries. Both cases throw, with different messages.
      if( workingHistory == null ) {
        throw new SourceControlException( "Cannot find working revision for file: "
          + file.getAbsolutePath() );
      } else if( workingHistory.size() > 0 ) {
        return workingHistory.get( 0 ).getAuthor();
      } else {
        throw new SourceControlException( "Cannot obtain author of last change for file: "
          + file.getAbsolutePath() );
      }
    }
    return workingRevision.getAuthor();
  }

  /**
   * Get the status of the file
   * 
   * @param file file to check
   * @return FileStatus of the file if it is under version, FileStatus.NOT_CONTROLLED otherwise
   * @throws SourceControlException Thrown in error.
   */
  protected IFileStatus doGetStatus( final File file ) throws SourceControlException {
    IFileStatus result = null;
    try {
      final FilesStatuses status = doGetStatus( new File[] { file }, EmptyProgressMonitor.getInstance() );
      if( status != null ) {
        result = status.getStatus( file );
      }
    } catch( InterruptedException e ) {
      Logger.getLogger().warn( e );
    }
    if( result == null ) {
      result = FileStatus.NOT_CONTROLLED;
    }
    return result;
  }

  /**
   * Gets status of controlled files. 
   * 
   * @param aFiles files to check, cannot be null 
   * @param progress progress for this action, cannot be null
   * @return statuses for given files
   * @throws SourceControlException get status failed
   * @throws InterruptedException aborted
   */
  abstract protected FilesStatuses doGetStatus( final File[] aFiles, final IProgressMonitor progress ) throws SourceControlException, InterruptedException;

  /** 
   * Reverts working copy back to HEAD copy.
   * 
   * @param sLocalFile file to revert.
   * @throws SourceControlException Thrown in error.
   */
  protected void doRevert( final String sLocalFile ) throws SourceControlException {
    doUpdate( sLocalFile, true );
  }

  //
  // default implementation for operations on files with progress monitors
  //


  /**
   * Default implementation of files updating. Delegates to {@link #doUpdate(String, boolean)}.
   */
  protected void doUpdate( final String sLocalPath, final boolean bOverwriteLocalModifications, final IProgressMonitor progress ) throws SourceControlException {
    doUpdate( sLocalPath, bOverwriteLocalModifications );
  }

  /**
   * Default implementation for getting history for files. Delegates to {@link #getHistory(String)}.
   */
  protected Map<String, HistoryTree> doGetHistory( final String[] asMixedPaths, final IProgressMonitor progress ) throws SourceControlException, InterruptedException {
    // Failures are per path: a SourceControlException is reported and logged, and that path is
    // left out of the map, while the other paths continue. Only cancellation interrupts the whole
    // batch.
    final Map<String, HistoryTree> historyMap = new HashMap<>();
    final ProgressWrapper progressWrapper = new ProgressWrapper( progress, this, 2, asMixedPaths.length );
    try {
      for( String sPath: asMixedPaths ) {
        progressWrapper.checkCancel();
        try {
          final HistoryTree tree = getHistory( sPath );
          historyMap.put( sPath, tree );
        } catch( final SourceControlException e ) {
          SetupProblemsUtil.reportSourceControlProblem( e, _preferences.getContext() );
          Logger.getLogger().warn( e.getMessage() );
        }
        progressWrapper.worked( 1 );
      }
    } finally {
      progressWrapper.done();
    }
    return historyMap;
  }

  /**
   * Default implementation for getting diff for files. Delegates to {@link #diff(File)}.
   */
  protected Map<String, List<Difference>> doDiff( final String[] asLocalPaths, final IProgressMonitor progress ) throws SourceControlException, InterruptedException {
    // Like the history batch, per-file errors are reported and skipped. Files whose diff is null
    // or empty are also left out of the map.
    final ProgressWrapper progressWrapper = new ProgressWrapper( progress, this, 1, asLocalPaths.length );
    final Map<String, List<Difference>> result = new HashMap<>();
    try {
      for( String asLocalPath: asLocalPaths ) {
        progressWrapper.checkCancel();
        final File file = new File( asLocalPath );
        try {
          final List<Difference> diffList = diff( file );
          if( diffList != null && !diffList.isEmpty() ) {
            result.put( asLocalPath, diffList );
          }
        } catch( final SourceControlException e ) {
          SetupProblemsUtil.reportSourceControlProblem( e, _preferences.getContext() );
          Logger.getLogger().warn( e.getMessage() );
        }
        progressWrapper.worked( 1 );
      }
    } finally {
      progressWrapper.done();
    }
    return result;
  }

  /**
   * Default implementation for getting changeset. Returns empty changeset without elements.
   */
  protected ChangeSet doGetChangeset( final String sId ) throws SourceControlException {
    return new ChangeSet( sId, new ArrayList<>() );
  }

  /**
   * Returns if implementation uses annotate calculator to calculate changed lines.
   * @return if implementation uses annotate calculator to calculate changed lines.
   */
  public boolean isUseAnnotateToComputeChangedLines() {
    return false;
  }
  
  /**
   * {@inheritDoc}
   */
  public final RepositoryDescription getRepositoryDescription() {
    return _repositoryDescription;
  }

  /**
   * Statistics are printed before clearing so the logged sizes reflect the caches as they were in
   * use.
   */
  public void resetCache() {
    printCacheStatistics();
    clearAllCaches();
  }
  
  public void shutdown(){
    // default implementation does nothing
  }

  /**
   * {@inheritDoc}
   */
  public final void checkConnection() throws SourceControlException {
    // The connection state is left null until the first check, then records the last outcome. A
    // failure is recorded and reported before it is rethrown to the caller.
    final String sOperation = "checkConnection";
    final PerformanceMeter meter = SCProfiler.getMeter( getClass(), sOperation );
    meter.start();
    try {
      doCheckConnection();
      _connectionState = Boolean.TRUE;
    } catch( SourceControlException e ) {
      _connectionState = Boolean.FALSE;
      SetupProblemsUtil.reportSourceControlProblem( e, _preferences.getContext() );
      _state.submitError( sOperation, "", e );
      throw e;
    } finally {
      meter.stop();
    }
  }

  /**
   * {@inheritDoc}
   */
  public final IFileStatus getStatus( final File file ) throws SourceControlException {
    // Cached statuses are returned directly. NOT_CONTROLLED is cached too, so uncontrolled files
    // are not queried again until the cache is reset.
    IFileStatus status = _bEnableCacheRead ? _statusCache.get( file ) : null;
    if( status != null ) {
      return status;
    }
    // A successful call resets the error tracking for this operation name in the state, and a
    // failure is submitted under that name. The two calls are paired in every wrapper below.
    final String sOperation = "getStatus";
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), sOperation );
    meter.start();
    try {
      if( file.isDirectory() ) {
        status = getDirStatus( file );
      } else {
        status = doGetStatus( file );
      }
      _state.resetOperation( sOperation );
    } catch( SourceControlException e ) {
      SetupProblemsUtil.reportSourceControlProblem( e, _preferences.getContext() );
      _state.submitError( sOperation, file.getAbsolutePath(), e );
      throw e;
    } finally {
      meter.stop();
    }
    if( status == null ) {
      status = FileStatus.NOT_CONTROLLED;
    }
    if( _bEnableCacheWrite ) {
      _statusCache.put( file, status );
    }
    return status;
  }

  /**
   * A directory counts as controlled as soon as any cached child status is controlled. Only if no
   * such child is found is the repository asked about the directory itself. The result is never
   * marked modified.
   */
  private IFileStatus getDirStatus( File dir ) throws SourceControlException {
    IFileStatus result = null;
    File[] children = dir.listFiles();
    if( children != null ) {
      for( File child : children ) {
        IFileStatus childStatus = _bEnableCacheRead ? _statusCache.get( child ) : null;
        if( childStatus != null && childStatus.isControlled() ) {
          result = new FileStatus( true, false );
          break;
        }
      }
    }
    if( result == null ) {
      final boolean bDirControlled = doIsControlled( dir.getAbsolutePath() );
      result = new FileStatus( bDirControlled, false );
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  final public FilesStatuses getStatus( final File[] aFiles, final IProgressMonitor progress ) throws SourceControlException, InterruptedException { 
    // Batch status lookup. Cached files are answered from the cache, and only the rest go to
    // doGetStatus, always as absolute paths. The results are then re-keyed to the caller's File
    // objects, so callers can look them up with the same instances they passed in.
    final FilesStatuses result = new FilesStatuses();
    File [] aFilesToCheck = null;
    if(_bEnableCacheRead && !_statusCache.isEmpty() ) {
      final List<File> notInCache = new ArrayList<>( aFiles.length );
      for( final File file: aFiles ) {
        final IFileStatus status = _statusCache.get( file );
        if( status != null ) {
          result.addStatus( file, status );
        } else {
          notInCache.add( file );
        }
      }
      aFilesToCheck = notInCache.toArray(new File[notInCache.size()]);
    } else {
      aFilesToCheck = aFiles;
    }
    if( aFilesToCheck.length > 0 ) {
      final String sOperation = "getStatus(File[])";
      final PerformanceMeter meter = SCProfiler.getMeter( getClass(), sOperation );
      meter.start();
      try {
        File [] absoluteFiles = SourceControlUtil.toAbsoluteFiles( aFilesToCheck );
        FilesStatuses checked = doGetStatus( absoluteFiles, progress );
        // compensate if the files are given as relative paths
        if( !aFilesToCheck[ 0 ].isAbsolute() ) {
          FilesStatuses relStatuses = new FilesStatuses();
          for( int i = 0; i < aFilesToCheck.length; i++ ) {
            relStatuses.addStatus( aFilesToCheck[ i ], checked.getStatus( absoluteFiles[ i ] ) );
          }
          checked = relStatuses;
        }
        result.addAll( checked );
        _state.resetOperation( sOperation );
      } catch( SourceControlException e ) {
        SetupProblemsUtil.reportSourceControlProblem( e, _preferences.getContext() );
        _state.submitError( sOperation, aFilesToCheck[0].getAbsolutePath(), e );
        throw e;
      } finally {
        meter.stop();
      }
      if( _bEnableCacheWrite ) {
        for(final File file: aFilesToCheck) {
          // Every checked file is cached, including files for which result.getStatus returned null
          // because the implementation reported nothing for them.
          _statusCache.put( file, result.getStatus(file) );
        }
      }
    }
    log( NLS.getFormatted("getStatus(File[{0}]): {1}", aFiles.length, result.size()));
    return result;
  }

  /**
   * {@inheritDoc}
   */
  public final boolean exists( final IRepositoryPath path ) throws SourceControlException {
    boolean bExists = false;
    PerformanceMeter meter;
    meter = SCProfiler.getMeter( getClass(), "exists" );
    meter.start();
    final String sOperation = "exists";
    try {
      bExists = doIsControlled( path.toExternalForm() );
      _state.resetOperation( sOperation );
    } catch( SourceControlException e ) {
      SetupProblemsUtil.reportSourceControlProblem( e, _preferences.getContext() );
      _state.submitError( sOperation, path.toExternalForm(), e );
      throw e;
    } finally {
      meter.stop();
    }
    return bExists;
  }

  /**
   * {@inheritDoc}
   */
  final public boolean isEditable( final File file ) throws SourceControlException {
    return isEditable( file.getAbsolutePath() );
  }

  /**
   * {@inheritDoc}
   */
  final public void setEditable( final File file, final String comment ) throws SourceControlException {
    setEditable( file.getAbsolutePath(), comment );
  }

  protected final boolean isEditable( final String sLocalPath ) throws SourceControlException {
    boolean bEditable = false;
    PerformanceMeter meter;
    meter = SCProfiler.getMeter( getClass(), "isEditable" );
    meter.start();
    try {
      bEditable = doIsEditable( sLocalPath );
    } catch( SourceControlException e ) {
      SetupProblemsUtil.reportSourceControlProblem( e, _preferences.getContext() );
      throw e;
    } finally {
      meter.stop();
    }
    return bEditable;
  }

  protected final void setEditable( final String sLocalPath, final String comment ) throws SourceControlException {
    PerformanceMeter meter;
    meter = SCProfiler.getMeter( getClass(), "setEditable" );
    meter.start();
    try {
      doSetEditable( sLocalPath, comment );
    } catch( SourceControlException e ) {
      SetupProblemsUtil.reportSourceControlProblem( e, _preferences.getContext() );
      throw e;
    } finally {
      meter.stop();
      // Any modifying operation clears all caches, whatever path it touched; the path argument to
      // resetCache is not used here.
      resetCache( sLocalPath );
    }
  }

  /**
   * {@inheritDoc}
   */
  public final IRepositoryPath[] listFiles( final IRepositoryPath path, boolean bRecursive ) throws SourceControlException {
    List<IRepositoryPath> result = new ArrayList<>();
    PerformanceMeter meter;
    meter = SCProfiler.getMeter( getClass(), "listFiles" );
    meter.start();
    final String sOperation = "listFiles";
    try {
      final String[] asPaths = doListFiles( path.toExternalForm(), bRecursive );
      if( asPaths != null ) {
        for( final String sPath: asPaths) {
          result.add( RepositoryPathUtil.toRepositoryPath( getProperties(), sPath ) );
        }
      }
      _state.resetOperation( sOperation );
    } catch( SourceControlException e ) {
      SetupProblemsUtil.reportSourceControlProblem( e, _preferences.getContext() );
      _state.submitError( sOperation, path.toExternalForm(), e );
      throw e;
    } finally {
      meter.stop();
    }
    return result.toArray(new IRepositoryPath[result.size()]);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ListFilesResult[] listFilesFull( IRepositoryPath path ) throws SourceControlException {
    Logger.getLogger().debug( MessageFormat.format( "called listFilesFull for path={0}", path.toExternalForm() ) );
    final PerformanceMeter meter = SCProfiler.getMeter( getClass(), "listFilesFull" );
    meter.start();
    try {
      return doListFilesFull( path );
    } finally {
      meter.stop();
    }
  }

  protected ListFilesResult[] doListFilesFull( IRepositoryPath path ) throws SourceControlException {
    Logger.getLogger().error( "Method doListFilesFull is not implemented!!!!" );
    return new ListFilesResult[ 0 ];
  }

  /**
   * {@inheritDoc}
   */
  public Map<String, HistoryTree> findDeletedFiles( String sPath, Date startDate, Date endDate ) throws SourceControlException {
    final PerformanceMeter meter = SCProfiler.getMeter( getClass(), "findDeletedFiles" );
    meter.start();
    try {
      final Map<String, HistoryTree> result = doFindDeletedFiles( sPath, startDate, endDate );
      log( NLS.getFormatted( "findDeletedFiles({0}, {1}, {2}): {3}", sPath, startDate, endDate, result.size() ) );
      return result;
    } finally {
      meter.stop();
    }
  }

  /**
   * The cache stores a copy of the result, and every cache hit returns a fresh copy. This keeps
   * callers that modify the returned list from corrupting the cached entry.
   */
  @Override
  final public List<Change> compareWithBranch( final File dir, final String sTargetBranch, final IProgressMonitor monitor ) 
    throws SourceControlException, InterruptedException
  {
    if( _bEnableCacheRead ) {
      List<Change> changes = _compareBranchCache.get( dir.getAbsolutePath() );
      if( changes != null ) {
        return new ArrayList<>( changes );
      }
    }
    final String sOperation = "compareWithBranch";
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), sOperation );
    meter.start();
    try {
      List<Change> result = doCompareWithBranch(dir, sTargetBranch, monitor);
      if( _bEnableCacheWrite ) {
        _compareBranchCache.put( dir.getAbsolutePath(), new ArrayList(result) );
      }
      log(NLS.getFormatted( "compareWithBranch({0}, {1}): {2}", dir.getAbsolutePath(),  sTargetBranch, result.size() ));
      _state.resetOperation( sOperation );
      return result;
    } catch(SourceControlException e) {
      SetupProblemsUtil.reportSourceControlProblem( e, _preferences.getContext() );
      _state.submitError( sOperation, dir.getAbsolutePath(), e );
      throw e;
    } finally {
      meter.stop();
    }
  }

  protected List<Change> doCompareWithBranch(File dir, final String sTargetBranch, final IProgressMonitor monitor) 
    throws SourceControlException, InterruptedException 
  {
    return Collections.emptyList();
  }
  
  protected Map<String, HistoryTree> doFindDeletedFiles(String sPath, Date startDate, Date endDate) 
    throws SourceControlException 
  {
    return new HashMap<String, HistoryTree>();
  }

  /**
   * {@inheritDoc}
   */
  public IRepositoryPath getRepositoryPath(File file) throws SourceControlException {
    String sRepositoryPath = getRepositoryPath( file.getAbsolutePath() );
    // An empty repository path marks an uncontrolled resource and is wrapped as an empty
    // RepositoryPath instead of being converted through the repository properties.
    if( UString.isEmpty( sRepositoryPath ) ) {
      return new RepositoryPath( "" ); //uncontroled resources
    } else {
      return RepositoryPathUtil.toRepositoryPath( getProperties(), sRepositoryPath );
    }
  }

  /**
   * Repository paths are cached by the exact string given; the File overload always passes
   * absolute paths, so relative and absolute forms of one file are cached separately.
   */
  protected String getRepositoryPath( String path ) throws SourceControlException {
    String sRepositoryPath;
    if( _bEnableCacheRead ) {
      sRepositoryPath = _reposPathsCache.get( path );
      if( sRepositoryPath != null ) {
        return sRepositoryPath;
      }
    }
    sRepositoryPath = doGetRepositoryPathSafely(path);
    if( _bEnableCacheWrite ) {
      _reposPathsCache.put( path, sRepositoryPath );
    }
    return sRepositoryPath;
  }

  protected String doGetRepositoryPathSafely(String path) throws SourceControlException {
    String sRepositoryPath = null;
    final String sOperation = "getRepPath";
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), sOperation );
    meter.start();
    try {
      sRepositoryPath = doGetRepositoryPath( path );
      _state.resetOperation( sOperation );
    } catch( SourceControlException e ) {
      SetupProblemsUtil.reportSourceControlProblem( e, _preferences.getContext() );
      // The operation name is passed where other wrappers pass the path, so the failing path is
      // not recorded for this operation.
      _state.submitError( sOperation, sOperation, e );
      throw e;
    } finally {
      meter.stop();
    }
    return sRepositoryPath;
  }

  /**
   * {@inheritDoc}
   */
  final public void add( final File file, final String comment ) throws SourceControlException {
    final String sLocalPath = file.getAbsolutePath();
    final PerformanceMeter meter = SCProfiler.getMeter( getClass(), LOG_ADD_METHOD );
    meter.start();
    try {
      doAdd( sLocalPath, comment );
    } finally {
      meter.stop();
      resetCache( sLocalPath );
    }
  }

  /**
   * {@inheritDoc}
   */
  public final void addDir( final File dir, final String sComment, final boolean bRecursive ) throws SourceControlException {
    final String sLocalPath = dir.getAbsolutePath();
    final PerformanceMeter meter = SCProfiler.getMeter( getClass(), LOG_ADDDIR_METHOD );
    meter.start();
    try {
      doAddDir( sLocalPath, sComment, bRecursive );
    } finally {
      meter.stop();
      resetCache( sLocalPath );
    }
  }

  /**
   * {@inheritDoc}
   */
  final public void remove( final File file, final String comment ) throws SourceControlException {
    final String sLocalPath = file.getAbsolutePath();
    final PerformanceMeter meter = SCProfiler.getMeter( getClass(), "remove" );
    meter.start();
    try {
      doRemove( sLocalPath, comment );
    } finally {
      meter.stop();
      resetCache( sLocalPath );
    }
  }

  /**
   * {@inheritDoc}
   */
  final public void update( final File file, final boolean bOverwriteLocalModifications, IProgressMonitor progress ) throws SourceControlException {
    final String sLocalPath = file.getAbsolutePath();
    final PerformanceMeter meter = SCProfiler.getMeter( getClass(), LOG_UPDATE_METHOD );
    meter.start();
    try {
      doUpdate( sLocalPath, bOverwriteLocalModifications, progress );
    } finally {
      meter.stop();
      resetCache( sLocalPath );
    }
  }

  /**
   * {@inheritDoc}
   */
  public void getContent( final IRepositoryPath path, OutputStream out ) throws SourceControlException {
    updateToStream( path.toExternalForm(), null, out );
  }

  /**
   * {@inheritDoc}
   */
  public void getContent( final IRepositoryPath path, String sRevision, OutputStream out ) throws SourceControlException {
    updateToStream( path.toExternalForm(), sRevision, out );
  }

  /**
   * {@inheritDoc}
   */
  final public String getBranchName( final File file ) throws SourceControlException {
    String sBranch = getBranchFromCache(file);
    if( sBranch != null ) {
      return sBranch;
    }
    final String sOperation = "getBranchName";
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), sOperation );
    meter.start();
    try {
      sBranch = doGetBranchName( file );
      log( sOperation, file.getPath(), sBranch );
      _state.resetOperation( sOperation );
    } catch(SourceControlException e) {
      SetupProblemsUtil.reportSourceControlProblem( e, _preferences.getContext() );
      _state.submitError( sOperation, file.getAbsolutePath(), e );
      throw e;
    } finally {
      meter.stop();
    }
    addBranchToCache(file, sBranch);
    return sBranch;
  }

  protected final void addBranchToCache( final File file, final String sBranch ) {
    // Null branch names are not cached, so an unknown branch is looked up again each time.
    if(_bEnableCacheWrite && sBranch != null) {
      _branchCache.put( file, sBranch );
    }
  }

  /**
   * Returns null when reads are disabled, so callers fall through to a fresh lookup.
   */
  protected final String getBranchFromCache( final File file ) {
    if(_bEnableCacheRead) {
      return _branchCache.get( file );
    } else
      return null;
  }
  
  final protected void updateToStream( final String sRepositoryPath, String sRevision, OutputStream out ) throws SourceControlException {
    final String sOperation = "updateToStream";
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), sOperation );
    meter.start();
    try {
      doUpdateToStream( sRepositoryPath, sRevision, out );
      _state.resetOperation( sOperation );
    } catch( SourceControlException e ) {
      SetupProblemsUtil.reportSourceControlProblem( e, _preferences.getContext() );
      _state.submitError( sOperation, sRepositoryPath, e );
      throw e;
    } finally {
      meter.stop();
    }
  }

  /**
   * {@inheritDoc}
   */
  public final String getWorkingRevision( File file ) throws SourceControlException {
    return getWorkingRevision( file.getAbsolutePath() );
  }

  protected final String getWorkingRevision( final String sPath ) throws SourceControlException {
    String sWorkingRevision = null;
    if( _bEnableCacheRead ) {
      // The revision cache is checked first, then any full status already cached for the same
      // path.
      sWorkingRevision = getWorkingRevisionFromCache( sPath );
      if( sWorkingRevision != null ) {
        return sWorkingRevision;
      }
    }
    final String sOperation = "getWorkingRev";
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), sOperation );
    meter.start();
    try {
      sWorkingRevision = doGetWorkingRevision( sPath );
      _state.resetOperation( sOperation );
    } catch( SourceControlException e ) {
      SetupProblemsUtil.reportSourceControlProblem( e, _preferences.getContext() );
      _state.submitError( sOperation, sPath, e );
      throw e;
    } finally {
      meter.stop();
    }
    // Null (modified working copy) and empty (added but not committed) revisions are never cached,
    // so those states are queried again on each call.
    if( _bEnableCacheWrite && UString.isNonEmpty( sWorkingRevision ) ) {
      _revisionCache.put( sPath, sWorkingRevision );
    }
    return sWorkingRevision;
  }

  private String getWorkingRevisionFromCache( final String sPath ) {
    final String sRevision = _revisionCache.get( sPath );
    if( sRevision != null ) {
      return sRevision;
    }
    final IFileStatus status = _statusCache.get( new File( sPath ) );
    // Falls back to a full file status cached by getStatus, so a status lookup also serves later
    // working-revision requests without another repository call.
    return status instanceof IFullFileStatus
      ? ((IFullFileStatus)status).getWorkingRevision()
      : null;
  }

  /**
   * {@inheritDoc}
   */
  public final HistoryTree getHistory( File file ) throws SourceControlException {
    return getHistory( file.getAbsolutePath() );
  }

  /**
   * {@inheritDoc}
   */
  public final HistoryTree getHistory( final IRepositoryPath path ) throws SourceControlException {
    return getHistory( path.toExternalForm() );
  }

  protected final HistoryTree getHistory( final String path ) throws SourceControlException {
    HistoryTree historyTree = null;
    if( _bEnableCacheRead ) {
      historyTree = _historyCache.get( path );
      if( historyTree != null ) {
        return historyTree;
      }
    }
    final String sOperation = "getHistory";
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), sOperation );
    meter.start();
    try {
      historyTree = doGetHistory( path );
      _state.resetOperation( sOperation );
    } catch( SourceControlException e ) {
      SetupProblemsUtil.reportSourceControlProblem( e, _preferences.getContext() );
      _state.submitError( sOperation, path, e );
      throw e;
    } finally {
      meter.stop();
    }
    if( _bEnableCacheWrite ) {
      _historyCache.put( path, historyTree );
    }
    return historyTree;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final Map<File, HistoryTree> getHistory( final File[] files, final IProgressMonitor progress ) throws SourceControlException, InterruptedException {
    // Results are keyed by the caller's File objects where the absolute path maps back to one; new
    // File instances are created only for paths that were not in the input.
    final String[] paths = SourceControlUtil.toAbsolutePaths( files );
    final Map<String, File> pathToFile = getFilesMap( paths, files );
    final Map<String, HistoryTree> history = getHistory( paths, progress );
    final Map<File, HistoryTree> result = new HashMap<>();
    for( Map.Entry<String, HistoryTree> entry: history.entrySet() ) {
      final String path = entry.getKey();
      File file = pathToFile.get( path );
      if( file == null ) {
        file = new File( path );
      }
      result.put( file, entry.getValue() );
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final Map<IRepositoryPath, HistoryTree> getHistory( final IRepositoryPath[] paths, final IProgressMonitor progress ) throws SourceControlException, InterruptedException {
    // When two repository paths have the same external form, the later one wins in pathsMap, so
    // only one of them appears as a key in the result.
    final Map<String, IRepositoryPath> pathsMap = new HashMap<>();
    final String[] asPaths = new String[paths.length];
    for( int i = 0; i < asPaths.length; i++ ) {
      asPaths[i] = paths[i].toExternalForm();
      pathsMap.put( asPaths[i], paths[i] );
    }
    final Map<String, HistoryTree> history = getHistory( asPaths, progress );
    final Map<IRepositoryPath, HistoryTree> result = new HashMap<>();
    for( Map.Entry<String, HistoryTree> entry: history.entrySet() ) {
      final IRepositoryPath path = pathsMap.get( entry.getKey() );
      result.put( path, entry.getValue() );
    }
    return result;
  }

  /**
   * Batch history lookup: paths already cached are returned directly and only the rest go to
   * doGetHistory. The cache is consulted only when it is non-empty, so on a cold cache every path
   * is fetched. Paths for which doGetHistory returned nothing are still written to the cache with
   * a null value.
   */
  protected final Map<String, HistoryTree> getHistory( final String[] asPaths, final IProgressMonitor progress ) throws SourceControlException, InterruptedException {
    final Map<String, HistoryTree> result = new HashMap<>();
    String []asPathsToCheck = null;
    if(_bEnableCacheRead && !_historyCache.isEmpty()) {
      final List<String> notInCache = new ArrayList<>();
      for( final String sPath: asPaths ) {
        final HistoryTree historyTree = _historyCache.get( sPath );
        if( historyTree != null ) {
          result.put(sPath, historyTree);
        } else {
          notInCache.add( sPath );
        }
      }
      asPathsToCheck = notInCache.toArray(new String[notInCache.size()]);
    } else {
      asPathsToCheck = asPaths;
    }
    if( asPathsToCheck.length == 0) {
      return result;
    } else {
      final String sOperation = "getHistory(String[])";
      final PerformanceMeter meter = SCProfiler.getMeter( getClass(), sOperation );
      meter.start();
      try {
        // Only the uncached paths are sent, and successfully fetched trees are merged into the
        // cached ones.
        final Map<String, HistoryTree> historyMap = doGetHistory( asPathsToCheck, progress );
        result.putAll( historyMap );
        _state.resetOperation( sOperation );
      } catch( SourceControlException e ) {
        SetupProblemsUtil.reportSourceControlProblem( e, _preferences.getContext() );
        _state.submitError( sOperation, asPathsToCheck[0], e );
        throw e;
      } finally {
        meter.stop();
      }
      if(_bEnableCacheWrite) {
        for( final String sPath: asPathsToCheck ) {
          // result.get may be null here when the default doGetHistory skipped a path after logging
          // its SourceControlException; whatever the cache does with a null value decides whether
          // that path is retried later.
          _historyCache.put( sPath, result.get( sPath ) );
        }
      }
    }
    final String sMsg = NLS.getFormatted( "getHistory(String[{0}]): {1}", asPaths.length, result.size() );
    log(sMsg);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  public final List<Difference> diff( final File file ) throws SourceControlException {
    final String path = file.getAbsolutePath();
    List<Difference> diffs = null;
    if( _bEnableCacheRead ) {
      diffs = _diffCache.get( path );
      if( diffs != null ) {
        return diffs;
      }
    }
    final String sOperation = "diff1";
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), sOperation );
    meter.start();
    try {
      diffs = doDiff( path );
      _state.resetOperation( sOperation );
    } catch( SourceControlException e ) {
      SetupProblemsUtil.reportSourceControlProblem( e, _preferences.getContext() );
      _state.submitError( sOperation, file.getAbsolutePath(), e );
      throw e;
    } finally {
      meter.stop();
    }
    if( _bEnableCacheWrite ) {
      _diffCache.put( path, diffs );
    }
    return diffs;
  }

  /**
   * {@inheritDoc}
   */
  public final Map<File, List<Difference>> diff( final File[] files, final IProgressMonitor progress ) throws SourceControlException, InterruptedException {
    final String[] asLocalPaths = SourceControlUtil.toAbsolutePaths( files );
    final Map<String, File> pathToFile = getFilesMap( asLocalPaths, files );
    final Map<String, List<Difference>> diffs = diff( asLocalPaths, progress );
    final Map<File, List<Difference>> result = new HashMap<>();
    for( Map.Entry<String, List<Difference>> entry: diffs.entrySet() ) {
      final String path = entry.getKey();
      File file = pathToFile.get( path );
      if( file == null ) {
        file = new File( path );
      }
      result.put( file, entry.getValue() );
    }
    return result;

  }

  /**
   * Batch diff lookup. Unlike the history variant, this always walks the cache when reads are
   * enabled, even if the cache is empty. Files with no differences are left out of the returned
   * map, but they are cached as an empty list so the next call treats them as known.
   */
  final protected Map<String, List<Difference>> diff( final String[] asLocalPaths, IProgressMonitor progress ) throws SourceControlException, InterruptedException {
    final Map<String, List<Difference>> result = new HashMap<>();
    List<String> notInCache = new ArrayList<>();
    if( _bEnableCacheRead ) {
      for( final String asLocalPath: asLocalPaths ) {
        final List<Difference> diffList = _diffCache.get( asLocalPath );
        if( diffList != null ) {
          result.put( asLocalPath, diffList );
        } else {
          notInCache.add( asLocalPath );
        }
      }
    } else {
      notInCache.addAll( Arrays.asList( asLocalPaths ) );
    }
    if( notInCache.isEmpty() ) {
      return result;
    }
    final String[] asNotInCache = notInCache.toArray( new String[notInCache.size()] );
    final String sOperation = "diff(String[])";
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), sOperation );
    meter.start();

    Map<String, List<Difference>> diffMap = null;
    try {
      // A null map from the implementation leaves uncached files out of the result, and nothing is
      // cached for them.
      diffMap = doDiff( asNotInCache, progress );
      _state.resetOperation( sOperation );
    } catch( SourceControlException e ) {
      SetupProblemsUtil.reportSourceControlProblem( e, _preferences.getContext() );
      _state.submitError( sOperation, asNotInCache[0], e );
      throw e;
    } finally {
      meter.stop();
    }
    if( diffMap != null ) {
      for( String element: asNotInCache ) {
        List<Difference> diffList = diffMap.get( element );
        if( diffList != null && !diffList.isEmpty() ) {
          result.put( element, diffList );
        }
        if( _bEnableCacheWrite ) {
          // An empty list, not null, is stored for files without differences, so a cached "no
          // changes" can be told apart from a cache miss (get returns null on a miss).
          diffList = diffList != null
            ? diffList
            : Collections.<Difference>emptyList();
          _diffCache.put( element, diffList );
        }
      }
      return result;
    } else {
      return result;
    }
  }

  /**
   * {@inheritDoc}
   */
  public final List<Difference> diff( final File file, final Revision revision ) throws SourceControlException {
    PerformanceMeter meter;
    meter = SCProfiler.getMeter( getClass(), "diff2" );
    meter.start();
    final String sOperation = "diff2";
    try {
      final List<Difference> result = doDiff( file.getAbsolutePath(), revision );
      _state.resetOperation( sOperation );
      return result;
    } catch( SourceControlException e ) {
      SetupProblemsUtil.reportSourceControlProblem( e, _preferences.getContext() );
      _state.submitError( sOperation, file.getAbsolutePath(), e );
      throw e;
    } finally {
      meter.stop();
    }
  }

  /**
   * {@inheritDoc}
   */
  public final List<Difference> diff( final File file, final Revision rev1, final Revision rev2 ) throws SourceControlException {
    return diff( file.getAbsolutePath(), rev1, rev2 );
  }

  /**
   * {@inheritDoc}
   */
  public final List<Difference> diff( final IRepositoryPath path, final Revision rev1, final Revision rev2 ) throws SourceControlException {
    return diff( path.toExternalForm(), rev1, rev2 );
  }

  final protected List<Difference> diff( final String sPath, final Revision rev1, final Revision rev2 ) throws SourceControlException {
    PerformanceMeter meter;
    meter = SCProfiler.getMeter( getClass(), "diff3" );
    meter.start();
    final String sOperation = "diff3";
    try {
      final List<Difference> result = doDiff( sPath, rev1, rev2 );
      _state.resetOperation( sOperation );
      return result;
    } catch( SourceControlException e ) {
      SetupProblemsUtil.reportSourceControlProblem( e, _preferences.getContext() );
      _state.submitError( sOperation, sPath, e );
      throw e;
    } finally {
      meter.stop();
    }
  }

  /**
   * {@inheritDoc}
   */
  public FileAnnotations getAnnotations( File file ) throws SourceControlException {
    return getAnnotations( file.getAbsolutePath() );
  }

  /**
   * The result is compacted before caching. A null from doGetAnnotations (uncontrolled or non-text
   * file) is cached too, since put runs whenever cache writes are enabled.
   */
  protected final FileAnnotations getAnnotations( final String sPath ) throws SourceControlException {
    FileAnnotations annotations = null;
    if( _bEnableCacheRead ) {
      annotations = _annotateCache.get( sPath );
      if( annotations != null ) {
        return annotations;
      }
    }
    final String sOperation = "getAnnotations1";
    PerformanceMeter meter;
    meter = SCProfiler.getMeter( getClass(), sOperation );
    meter.start();
    try {
      annotations = doGetAnnotations( sPath );
      if( annotations != null ) {
        annotations = annotations.getCompacted();
      }
      _state.resetOperation( sOperation );
    } catch( SourceControlException e ) {
      SetupProblemsUtil.reportSourceControlProblem( e, _preferences.getContext() );
      _state.submitError( sOperation, sPath, e );
      throw e;
    } catch( NullPointerException e ) {
      // ignored, the annotations are left unchanged
    } finally {
      meter.stop();
    }
    if( _bEnableCacheWrite ) {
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

  /**
   * {@inheritDoc}
   */
  public final String[] getLastAuthors( final File file ) throws SourceControlException {
    // Cached annotations take priority over the authors cache because they hold per-line authors
    // as well. If annotations are cached but return null authors, the method still computes the
    // authors afresh.
    String[] asAuthors = null;
    final String sLocalPath = file.getAbsolutePath();
    if( _bEnableCacheRead ) {
      final FileAnnotations annotations = _annotateCache.get( sLocalPath );
      if( annotations != null ) {
        asAuthors = annotations.getLastAuthors();
      } else {
        asAuthors = _authorsCache.get( sLocalPath );
      }
      if( asAuthors != null ) {
        return asAuthors;
      }
    }
    final String sOperation = "getLastAuthors";
    PerformanceMeter meter;
    meter = SCProfiler.getMeter( getClass(), sOperation );
    meter.start();
    try {
      final ISourceControlHelper helper = getHelper();
      // Without a helper, or when the helper asks for it, authors come from AnnotateCalculator.
      // Otherwise repository annotations are merged with the local diff so that locally edited
      // lines are attributed correctly.
      if( helper == null || helper.isUsingAnnotateCalculator() ) {
        asAuthors = AnnotateCalculator.getLastAuthors( this, file );
      } else {
        FileAnnotations annotations = getAnnotations( sLocalPath );
        // Merging is done once per annotations object. The object may be the cached instance, so
        // the merge also changes what later cache reads return.
        if( annotations != null && !annotations.isMergedWithLocalDiffs() ) {
          final List<Difference> diffList = diff( file );
          annotations.applyLocalDifferences( diffList );
        }
        asAuthors = annotations != null ? annotations.getLastAuthors() : null;
      }
      _state.resetOperation( sOperation );
    } catch( SourceControlException e ) {
      SetupProblemsUtil.reportSourceControlProblem( e, _preferences.getContext() );
      _state.submitError( sOperation, file.getAbsolutePath(), e );
      throw e;
    } finally {
      meter.stop();
    }
    if( _bEnableCacheWrite ) {
      _authorsCache.put( sLocalPath, asAuthors );
    }
    return asAuthors;
  }

  /**
   * {@inheritDoc}
   */
  final public ChangeSet getChangeSet( final String sId ) throws SourceControlException {
    ChangeSet changeset = null;
    if( _bEnableCacheRead ) {
      changeset = _changesetCache.get( sId );
      if( changeset != null ) {
        return changeset;
      }
    }
    final String sOperation = "getChangeSet";
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), sOperation );
    meter.start();
    try {
      changeset = doGetChangeset( sId );
      _state.resetOperation( sOperation );
    } catch( SourceControlException e ) {
      SetupProblemsUtil.reportSourceControlProblem( e, _preferences.getContext() );
      _state.submitError( sOperation, sId, e );
      throw e;
    } finally {
      meter.stop();
    }
    if( _bEnableCacheWrite ) {
      _changesetCache.put( sId, changeset );
    }
    return changeset;
  }

  /**
   * {@inheritDoc}
   */
  final public void revert( final File file ) throws SourceControlException {
    final String sLocalPath = file.getAbsolutePath();
    final PerformanceMeter meter = SCProfiler.getMeter( getClass(), "revert" );
    meter.start();
    try {
      doRevert( sLocalPath );
    } finally {
      meter.stop();
      resetCache( sLocalPath );
    }
  }

  /**
   * {@inheritDoc}
   */
  public final void checkin( final File file, final String comment ) throws SourceControlException {
    final String sLocalPath = file.getAbsolutePath();
    PerformanceMeter meter;
    meter = SCProfiler.getMeter( getClass(), "checkin" );
    meter.start();
    try {
      doCheckin( sLocalPath, comment );
    } finally {
      meter.stop();
      resetCache( sLocalPath );
    }
  }

  /**
   * {@inheritDoc}
   */
  final public File[] excludeIgnored( final File[] aFiles, final IProgressMonitor progress ) throws SourceControlException, InterruptedException {
    // Delegates filtering and logs how many of the input files remain.
    File[] acceptedFiles;
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), "filterIgnored" );
    meter.start();
    try {
      acceptedFiles = doExcludeIgnored( aFiles, progress );
      final String sMsg = NLS.getFormatted( "excludeIgnored(File[{0}]): {1}", aFiles.length, acceptedFiles.length );
      log(sMsg);
      return acceptedFiles;
    } finally {
      meter.stop();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  final public String getLastAuthor( final File file ) throws SourceControlException {
    PerformanceMeter meter;
    String sLastAuthor = null;
    if( _bEnableCacheRead ) {
      sLastAuthor = _lastAuthorCache.get( file );
      if( sLastAuthor != null ) {
        return sLastAuthor;
      }
    }
    final String sOperation = "getLastAuthor";
    meter = SCProfiler.getMeter( getClass(), "getLastAuthor" );
    meter.start();
    try {
      sLastAuthor = doGetLastAuthor( file );
      final String sMsg = NLS.getFormatted( "lastAuthor({0}): {1}", file.getName(), sLastAuthor );
      log(sMsg);
      _state.resetOperation( sOperation );
    } catch( SourceControlException e ) {
      SetupProblemsUtil.reportSourceControlProblem( e, _preferences.getContext() );
      _state.submitError( sOperation, file.getAbsolutePath(), e );
      throw e;
    } finally {
      meter.stop();
    }
    // Only non-empty author names are cached; a null or empty result is recomputed next time.
    if(_bEnableCacheWrite && UString.isNonEmpty(sLastAuthor)) {
      _lastAuthorCache.put( file, sLastAuthor );
    }
    return sLastAuthor;
  }

  //
  // Overloaded methods from java.lang.Object
  //

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    String sVendorId = getProperties().getVendorId();
    StringBuffer buffer = new StringBuffer( "SourceControlImpl:" );
    buffer.append( sVendorId );
    return buffer.toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object obj ) {
    // Equality and hashCode depend only on the repository description, so two instances for the
    // same repository are interchangeable as map keys even though their caches differ.
    if( !(obj instanceof ISourceControl) ) {
      return false;
    }

    ISourceControl sc = (ISourceControl)obj;
    return _repositoryDescription.equals( sc.getRepositoryDescription() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    return _repositoryDescription.hashCode();
  }

  //
  // Helper methods
  //

  /**
   * Creates map of relations between input local path and repository path.
   */
  protected Map<File, String> getPathsMap( String[] asPaths, File[] aFiles ) {
    // The arrays are paired by index, so asPaths must be at least as long as aFiles. With
    // duplicate files, the last path wins.
    Map<File, String> pathsMap = new HashMap<>();
    for( int i = 0; i < aFiles.length; i++ ) {
      pathsMap.put( aFiles[i], asPaths[i] );
    }
    return pathsMap;
  }

  /**
   * Creates map of relations local paths and input local paths.
   */
  protected Map<String, File> getFilesMap( String[] asPaths, File[] aFiles ) {
    // Maps each absolute path back to the File the caller passed. With duplicate paths, the last
    // File wins.
    final Map<String, File> filesMap = new HashMap<>();
    for( int i = 0; i < aFiles.length; i++ ) {
      filesMap.put( asPaths[i], aFiles[i] );
    }
    return filesMap;
  }

  /**
   * Creates array of repository paths in same order as input files array.
   */
  protected String[] getPathsArray( File[] requestArray, Map<File, String> pathsMap ) {
    // Files missing from the map yield null entries, which keeps the result aligned
    // index-for-index with the request.
    String[] result = new String[requestArray.length];
    for( int i = 0; i < requestArray.length; i++ ) {
      result[i] = pathsMap.get( requestArray[i] );
    }
    return result;
  }

  /**
   * Logs message.
   */
  protected static void log( String sMessage ) {
    Logger.getLogger().info( sMessage );
  }

  /**
   * Logs message with only one argument.
   */
  protected static void log( String sMethod, String sArgument ) {
    log( sMethod, sArgument, null );
  }

  /**
   * Logs message with one argument and result value of type boolean.
   */
  protected static void log( String sMethod, String sArgument, boolean bResult ) {
    log( sMethod, sArgument, bResult ? Boolean.TRUE : Boolean.FALSE );
  }

  protected static void log( String sMethod, String sArgument, int iResult ) {
    log( sMethod, sArgument, new Integer( iResult ) );
  }

  protected static void log( String sMethod, Object[] asArgs, int iResult ) {
    log( sMethod, asArgs, new Integer( iResult ) );
  }

  /**
   * Logs message with one argument and result value of type Object.
   */
  protected static void log( String sMethod, String sArgument, Object result ) {
    log( sMethod, new String[]{ sArgument }, result );
  }

  /**
   * Logs message with several arguments and without result.
   */
  protected static void log( String sMethod, Object[] asArgs ) {
    log( sMethod, asArgs, null );
  }

  /**
   * Base log message.
   */
  protected static void log( String sMethod, Object[] asArgs, Object result ) {
    // Renders as "method(arg1, arg2): result"; the ": result" part is omitted when result is null.
    // asArgs must not be null.
    StringBuilder sbMessage = new StringBuilder( 128 );
    sbMessage.append( sMethod );
    sbMessage.append( "(" );
    for( int i = 0; i < asArgs.length; i++ ) {
      sbMessage.append( asArgs[i] );
      if( i < asArgs.length - 1 ) {
        sbMessage.append( ", " );
      }
    }
    sbMessage.append( ")" );
    if( result != null ) {
      sbMessage.append( ": " );
      sbMessage.append( result );
    }
    log( sbMessage.toString() );
  }

  /**
   * Returns if given comment is multi-line.
   * @param sComment Comment that will be used to put into repository.
   */
  public static boolean isMultiLineComment( String sComment ) {
    if( sComment != null && sComment.indexOf( '\n' ) >= 0 ) {
      return true;
    }
    return false;
  }

  /**
   * Creates comment file.
   * 
   * @param sMultiLineComment Multi-line comment that will be written to file.
   * @return File with multi-line comment.
   */
  public static File createCommentFile( IScmPreferences preferences, String sMultiLineComment ) {
    // Writes the comment with the platform default encoding to a temporary file. Returns null on
    // an I/O error, so callers must check the result. The stream is closed in every case.
    FileOutputStream out = null;
    IParasoftServiceContext context = preferences.getContext();
    try {
      final File commentFile = FileUtil.createTempFile( context, "comment", null );
      out = new FileOutputStream( commentFile );
      out.write( sMultiLineComment.getBytes() );
      return commentFile;
    } catch( IOException e ) {
      Logger.getLogger().warn( e );
      return null;
    } finally {
      IOUtils.close( out );
    }
  }

  /**
   * Returns Boolean value representing given <code>boolean</code> primitive.
   */
  protected Boolean toBoolean( boolean bValue ) {
    return bValue ? Boolean.TRUE : Boolean.FALSE;
  }

  /**
   * The path parameter is ignored, so every mutation, including ones on a single file, drops every
   * cache and resets the error state.
   */
  protected void resetCache( String sLocalPath ) {
    clearAllCaches();
  }

  /**
   * Returns source control helper object for thys source control.
   */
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
   * Besides emptying every cache, this also resets the error state, so resetCache returns the
   * object to a fresh, valid condition.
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
