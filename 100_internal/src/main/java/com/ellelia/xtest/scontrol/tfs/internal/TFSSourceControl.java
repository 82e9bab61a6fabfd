package com.ellelia.xtest.scontrol.tfs.internal;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.AbstractSourceControl;
import com.ellelia.xtest.scontrol.AnnotateCalculator;
import com.ellelia.xtest.scontrol.FileRevisionStatus;
import com.ellelia.xtest.scontrol.FileStatus;
import com.ellelia.xtest.scontrol.GroupedFileArrayIterator;
import com.ellelia.xtest.scontrol.ProgressWrapper;
import com.ellelia.xtest.scontrol.RepositoryPath;
import com.ellelia.xtest.scontrol.UnrecoverableSourceControlException;
import com.ellelia.xtest.scontrol.api.Difference;
import com.ellelia.xtest.scontrol.api.FileAnnotations;
import com.ellelia.xtest.scontrol.api.FilesStatuses;
import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.Change;
import com.ellelia.xtest.scontrol.api.extensions.ExplainedSourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.ISourceControl2;
import com.ellelia.xtest.scontrol.tfs.api.IBranchObject;
import com.ellelia.xtest.scontrol.tfs.api.IChange;
import com.ellelia.xtest.scontrol.tfs.api.IChangeset;
import com.ellelia.xtest.scontrol.tfs.api.IElementsFactory;
import com.ellelia.xtest.scontrol.tfs.api.IExtendedItem;
import com.ellelia.xtest.scontrol.tfs.api.IItem;
import com.ellelia.xtest.scontrol.tfs.api.IPendingChange;
import com.ellelia.xtest.scontrol.tfs.api.ITeamProjectCollection;
import com.ellelia.xtest.scontrol.tfs.api.IVersionControlClient;
import com.ellelia.xtest.scontrol.tfs.api.IWorkspace;
import com.ellelia.xtest.scontrol.tfs.api.TFSChangeType;
import com.ellelia.xtest.scontrol.tfs.api.TFSDeletedState;
import com.ellelia.xtest.scontrol.tfs.api.TFSGetRequest;
import com.ellelia.xtest.scontrol.tfs.api.TFSItemSpec;
import com.ellelia.xtest.scontrol.tfs.api.TFSItemType;
import com.ellelia.xtest.scontrol.tfs.api.TFSRecursionType;
import com.ellelia.xtest.scontrol.tfs.api.TFSVersionSpec;
import com.ellelia.xtest.scontrol.util.AbstractSourceControlCache;
import com.ellelia.xtest.scontrol.util.SourceControlCacheUtil;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation providing access to the Microsoft Team Foundation Server (TFS) repositories.
 */
public class TFSSourceControl extends AbstractSourceControl implements ISourceControl2 {

  /** Factory allowing to get elements of the TFS repository. */
  private final IElementsFactory _factory;

  /**
   * Repository collection referred by properties. If <code>null</code> it is not connected.
   */
  private ITeamProjectCollection _collection = null;

  /** Cache of downloaded file contents. */
  private final ContentCache _contentCache = new ContentCache( 5 );

  /** Cache of branch objects. */
  private final BranchObjectsCache _branchesCache = new BranchObjectsCache();

  /**
   * Cache used to obtain items organized by local path.
   */
  private final AbstractSourceControlCache _itemsCache = SourceControlCacheUtil.newMemoryCache( -1 );

  /** Identifier of the profiler used for performance meters. */
  private static final String PROFILER_ID = "TFS Source Control";

  // ////////////////////////////////////////////////////////////////////////////
  // ///////////////////////////// Cache Management ///////////////////////////////
  // ////////////////////////////////////////////////////////////////////////////

  /**
   * Clears whole cache.
   */
  @Override
  public void resetCache() {
    super.resetCache();
    _itemsCache.clear();
    _contentCache.clear();

    // Branch objects are also dropped, so branch names are looked up again after a reset.
    _branchesCache.resetCache();
  }

  /**
   * Clears cache associated with given <code>key</code>.
   * 
   * @param sLocalPath Local path key associated with cache that shall be cleared.
   */
  @Override
  protected void resetCache( String sLocalPath ) {
    super.resetCache( sLocalPath );
    // Removes the entry for this path; the true flag is passed through to the cache's removeEntry.
    _itemsCache.removeEntry( sLocalPath, true );
  }

  // ////////////////////////////////////////////////////////////////////////////
  // ////////////////////////////// Constructors //////////////////////////////////
  // ////////////////////////////////////////////////////////////////////////////

  public TFSSourceControl(RepositoryDescription repository, IScmPreferences preferences, IElementsFactory factory) {
    super( repository, preferences );
    _factory = factory;
  }

  // ////////////////////////////////////////////////////////////////////////////
  // //////////////////////// AbstractSourceControl methods /////////////////////////
  // ////////////////////////////////////////////////////////////////////////////

  @Override
  public void shutdown() {
    super.shutdown();
    // Disconnect runs after the base shutdown and closes the collection, so a later call
    // reconnects.
    disconnect();
  }

  protected void doCheckConnection() throws SourceControlException {
    connect();
  }

  protected boolean doIsControlled( String sMixedPath ) throws SourceControlException {

    boolean bControlled = false;
    try {
      if( isServerPath( sMixedPath ) ) {
        //
        // query for repository path
        //

        List<IItem> items = getItems( sMixedPath );
        bControlled = !items.isEmpty();
      }
      else {
        //
        // query for local path
        //

        List<IExtendedItem> items = getExtendedItems( sMixedPath, TFSRecursionType.None );
        bControlled = !items.isEmpty();
      }
    }
    catch( SourceControlException sce ) {
      //
      // don't log any warning as the called methods already do that
      //

      bControlled = false;
    }

    log( "isControlled", sMixedPath, bControlled );
    return bControlled;
  }

  protected boolean doIsEditable( String sLocalPath ) throws SourceControlException {

    List<IExtendedItem> items = getExtendedItems( sLocalPath, TFSRecursionType.None );
    if( items.isEmpty() ) {
      throw new SourceControlException( "Cannot get extended item for file: " + sLocalPath );
    }

    IExtendedItem item = items.get( 0 );
    // Only a pending Edit counts as editable; other pending change types, such as Add, report
    // false.
    boolean bEditable = item.getChangeType() == TFSChangeType.Edit;

    log( "isEditable", sLocalPath, bEditable );
    return bEditable;
  }

  protected String[] doListFiles( String sMixedPath, boolean bRecursive ) throws SourceControlException {

    TFSRecursionType recursionType = bRecursive ? TFSRecursionType.Full : TFSRecursionType.OneLevel;
    List<IItem> items = getItems( sMixedPath, recursionType );

    // get paths of non-deleted files only
    List<String> paths = new ArrayList<String>();
    for( IItem item : items ) {
      // Folders and deleted items, those with a non-zero deletion id, are skipped so only live
      // files are listed.
      if( item.getItemType() != TFSItemType.File || item.getDeletionId() != 0 ) {
        continue;
      }
      paths.add( item.getServerItem() );
    }

    String[] asRepositoryPaths = paths.toArray( new String[paths.size()] );
    log( "listFiles", sMixedPath, asRepositoryPaths.length );

    return asRepositoryPaths;
  }

  protected String doGetRepositoryPath( String sLocalPath ) throws SourceControlException {

    List<IExtendedItem> items = getExtendedItems( sLocalPath, TFSRecursionType.None );
    if( items.isEmpty() ) {
      throw new SourceControlException( "Cannot get repository path for not controlled file: " + sLocalPath );
    }

    String sRepositoryPath = items.get( 0 ).getSourceServerItem();

    log( "getRepositoryPath", sLocalPath, sRepositoryPath );
    return sRepositoryPath;
  }

  protected void doSetEditable( String sLocalPath, String sComment ) throws SourceControlException {
    log( "setEditable", sLocalPath );

    pendEdit( sLocalPath );

    // The whole item cache is dropped because the pending edit changes the change type of cached
    // items.
    _itemsCache.clear();
  }

  protected void doCheckin( String sLocalPath, String sComment ) throws SourceControlException {
    log( "checkin", new String[]{ sLocalPath, sComment } );

    checkinImpl( sLocalPath, sComment, false );
  }

  protected void doUpdate( String sLocalPath, boolean bOverwriteLocalModifications ) throws SourceControlException {
    log( "update", sLocalPath );

    // Pending changes are undone recursively before the get, so the get overwrites local edits.
    if( bOverwriteLocalModifications ) {
      undoEdit( sLocalPath );
    }

    recursiveGet( sLocalPath );

    _itemsCache.clear();
  }

  protected void doUpdateToStream( String sRepositoryPath, String sRevision, OutputStream out )
    throws SourceControlException {

    log( "updateToStream", new String[]{ sRepositoryPath, sRevision } );

    TFSVersionSpec version = TFSVersionSpec.LATEST;
    if( sRevision != null ) {
      try {
        version = new TFSVersionSpec( Integer.parseInt( sRevision ) );
      }
      catch (NumberFormatException e) {
        Logger.getLogger().warn( "Invalid version format: " + sRevision );
      }
    }

    downloadFile( sRepositoryPath, version, out );
  }

  protected void doAdd( String sLocalPath, String sComment ) throws SourceControlException {
    log( "add", sLocalPath );

    // Parent directories must be controlled before the add can be pended; otherwise the add fails
    // before anything is pended.
    if( !SourceControlUtil.ensureParentIsControlled( this, new File( sLocalPath ), sComment ) ) {
      throw new SourceControlException( "Cannot add: " + sLocalPath + ". Cannot add parent directories." );
    }

    // Directories are pended and checked in recursively so their contents go in with them; files
    // use one level only.
    boolean bRecursive = new File( sLocalPath ).isDirectory();

    pendAdd( sLocalPath, bRecursive );
    checkinImpl( sLocalPath, sComment, bRecursive );
  }

  protected void doAddDir(String sDirPath, String sComment, boolean bRecursive) throws SourceControlException {
    log( "addDir", sDirPath );

    if( !SourceControlUtil.ensureParentIsControlled( this, new File( sDirPath ), sComment ) ) {
      throw new SourceControlException( "Cannot add directory: " + sDirPath + ". Cannot add parent directories." );
    }

    pendAdd( sDirPath, bRecursive );
    // Check-in is always recursive here, even when the add was not, so any pending changes already
    // under the directory are committed too.
    checkinImpl( sDirPath, sComment, true );
  }

  protected void doRemove( String sLocalPath, String sComment ) throws SourceControlException {
    log( "remove", sLocalPath );
    pendDelete( sLocalPath );
    checkinImpl( sLocalPath, sComment, false );
  }

  protected String doGetWorkingRevision( String sLocalPath ) throws SourceControlException {

    List<IExtendedItem> items = getExtendedItems( sLocalPath, TFSRecursionType.None );
    if( items.isEmpty() ) {
      throw new SourceControlException( "Cannot get working revision for not controlled file: " + sLocalPath );
    }

    String sWorkingRevision = String.valueOf( items.get( 0 ).getLocalVersion() );

    log( "getWorkingRevision", sLocalPath, sWorkingRevision );
    return sWorkingRevision;
  }

  protected List<Difference> doDiff( String sLocalPath ) throws SourceControlException {
    String sLocalFile = getDiffContent( sLocalPath, null );

    String sWorkingRev = getWorkingRevision( sLocalPath );
    String sTargetFile = getDiffContent( sLocalPath, sWorkingRev );

    List<Difference> diff = TFSSourceControlUtil.diff( sTargetFile, sLocalFile );
    log( "diff1", new Object[]{ sLocalPath }, diff.size() );
    return diff;
  }

  protected List<Difference> doDiff( String sLocalPath, Revision revision ) throws SourceControlException {
    String sLocalFile = getDiffContent( sLocalPath, null );
    String sTargetPath = getOriginalPath( revision, sLocalPath );
    String sTargetFile = getDiffContent( sTargetPath, revision.getName() );

    List<Difference> diff = TFSSourceControlUtil.diff( sTargetFile, sLocalFile );
    log( "diff2", new Object[]{ sLocalPath, revision.getName() }, diff.size() );
    return diff;
  }

  protected List<Difference> doDiff( String sMixedPath, Revision rev1, Revision rev2 ) throws SourceControlException {

    String sPath1 = getOriginalPath( rev1, sMixedPath );

    String sFileContent1 = null;
    // A missing or deleted first revision diffs from null content, so the whole second side shows
    // as added.
    if( rev1 != null && !rev1.isDeleted() ) {
      sFileContent1 = getDiffContent( sPath1, rev1.getName() );
    }

    String sFileContent2 = null;
    String sName2 = "";
    if( rev2 != null ) {
      sName2 = rev2.getName();
      String sPath2 = getOriginalPath( rev2, sMixedPath );
      if( !rev2.isDeleted() ) {
        sFileContent2 = getDiffContent( sPath2, sName2 );
      }
    }
    else {
      // Without a second revision the comparison target is the workspace version of the file, not
      // the local edits.
      String sWorkingRev = getWorkingRevision( sMixedPath );
      sFileContent2 = getDiffContent( sMixedPath, sWorkingRev );
    }

    List<Difference> diff = TFSSourceControlUtil.diff( sFileContent1, sFileContent2 );

    String rev1Name = "";
    if( rev1 != null ) {
      rev1Name = rev1.getName();
    }
    log( "diff3", new Object[]{ sMixedPath, rev1Name, sName2 }, diff.size() );

    return diff;
  }

  protected HistoryTree doGetHistory( String sMixedPath ) throws SourceControlException {

    HistoryTree result = TFSHistoryUtil.getHistory( this, sMixedPath );
    if( result.getCount() == 0 ) {
      throw new SourceControlException( "Cannot get history for path: " + sMixedPath );
    }

    log( "getHistory", sMixedPath, result.getCount() );
    return result;
  }

  @Override
  protected Map<String, HistoryTree> doGetHistory( String[] asMixedPaths, IProgressMonitor monitor )
    throws SourceControlException, InterruptedException {

    // Only the first path decides the mode, so callers must not mix server and local paths in one
    // array.
    if( isServerPath( asMixedPaths[0] ) ) {
      //
      // repository paths are not grouped by directory,
      // revert to history for each of the paths
      //

      return super.doGetHistory( asMixedPaths, monitor );
    }

    Map<String, HistoryTree> result = new HashMap<String, HistoryTree>();

    GroupedFileArrayIterator iterator = new GroupedFileArrayIterator( asMixedPaths );
    ProgressWrapper progress = new ProgressWrapper( monitor, this, 2, asMixedPaths.length );

    try {
      while( iterator.hasNext() ) {
        File[] aRequestArray = iterator.next();
        if( aRequestArray.length == 0 ) {
          continue;
        }

        progress.checkCancel();
        progress.startWork( aRequestArray.length );

        // A single file in a group is queried directly, skipping the directory-level query. Its
        // progress work is left unfinished, because the loop continues before finishWork.
        if( aRequestArray.length == 1 ) {
          //
          // make single query
          //

          String sPath = aRequestArray[0].getPath();
          result.put( sPath, doGetHistory( sPath ) );
          continue;
        }

        File dir = aRequestArray[0].getParentFile();
        // Files in the filesystem root have no parent and are skipped; they get no history entry.
        if( dir == null ) {
          Logger.getLogger().warn( "Expected parent path to get history for " + Arrays.asList( aRequestArray ) );
          continue;
        }

        Map<String, HistoryTree> dirResult = TFSHistoryUtil.getHistory( this, dir, aRequestArray );
        log( "getHistories", dir.getPath(), dirResult.size() );
        result.putAll( dirResult );

        progress.finishWork();
      }
      return result;
    }
    finally {
      progress.done();
    }
  }

  protected File[] doExcludeIgnored( File[] aLocalPaths, IProgressMonitor progress )
    throws SourceControlException, InterruptedException {

    List<File> result = new ArrayList<File>();
    for( File file : aLocalPaths ) {
      String sPath = file.getAbsolutePath();
      IWorkspace workspace = getWorkspace( sPath );
      if( workspace != null ) {
        if( !workspace.isIgnored( sPath ) ) {
          result.add( file );
        }
        else {
          log( "isIgnored", new Object[]{ sPath }, true );
        }
      }
    }

    log( "doExcludeIgnored", new Object[]{ aLocalPaths.length + " paths" }, aLocalPaths.length - result.size() );
    return result.toArray( new File[result.size()] );
  }

  protected FileAnnotations doGetAnnotations( String sLocalPath ) throws SourceControlException {
    File file = new File( sLocalPath );
    long date = -1L;
    // A date of -1 is passed to the annotation calculator for this file.
    FileAnnotations annots = AnnotateCalculator.calculateAnnotations( this, file, date, false );
    log( "getAnnotations", new Object[]{ sLocalPath }, annots.getLineCount() );
    return annots;
  }

  protected FilesStatuses doGetStatus( File[] asFiles, IProgressMonitor monitor )
    throws SourceControlException, InterruptedException {

    FilesStatuses result = new FilesStatuses();
    ProgressWrapper progress = new ProgressWrapper( monitor, this, 6, asFiles.length );

    try {
      GroupedFileArrayIterator iterator = new GroupedFileArrayIterator( asFiles );

      while( iterator.hasNext() ) {
        File[] aRequestArray = iterator.next();
        if( aRequestArray.length == 0 ) {
          continue;
        }

        //
        // collect lowercase paths for faster comparison
        //

        Set<String> requestedPaths = new HashSet<String>();
        for( File file : aRequestArray ) {
          // Paths are lowercased on both sides so that matching ignores case, since local item
          // paths may differ in case from the requested files.
          requestedPaths.add( file.getAbsolutePath().toLowerCase() );
          // Every requested file starts as not controlled; controlled files found in the listing
          // below overwrite this status.
          result.addStatus( file, FileStatus.NOT_CONTROLLED );
        }

        progress.checkCancel();
        progress.startWork( aRequestArray.length );

        // Groups from GroupedFileArrayIterator share a parent directory, so one one-level query on
        // the parent of the first file covers the whole group.
        String sParentDir = aRequestArray[0].getParent();
        List<IExtendedItem> items = getExtendedItems( sParentDir, TFSRecursionType.OneLevel );

        for( IExtendedItem item : items ) {
          String sLocalPath = item.getLocalPath();
          if( sLocalPath != null ) {
            File file = new File( sLocalPath );
            String sPath = file.getAbsolutePath().toLowerCase();
            if( requestedPaths.contains( sPath ) ) {
              //
              // process controlled file
              //

              boolean bIsEdit = item.getChangeType() == TFSChangeType.Edit;
              boolean bModified = false;

              // Edit is a pending change, not proof of a real change; the hash comparison clears
              // files that were checked out but left unmodified.
              if( bIsEdit ) {
                // check if actually modified
                bModified = isModifiedFileHash( sLocalPath );
              }

              String sRevision = String.valueOf( item.getLocalVersion() );
              result.addStatus( file, new FileRevisionStatus( true, bModified, sRevision ) );
            }
          }
          else {
            Logger.getLogger().info( "No local path available for item " + item.getSourceServerItem() );
            //
            // local path is available only for mapped items
            //

            continue;
          }
        }

        progress.finishWork();
      }
      return result;
    }
    finally {
      progress.done();
    }
  }

  protected String doGetBranchName( File file ) throws SourceControlException {

    String sLocalPath = file.getAbsolutePath();
    List<IExtendedItem> items = getExtendedItems( sLocalPath, TFSRecursionType.None );

    if( UCollection.isEmpty( items ) ) {
      return "";
    }

    IExtendedItem item = items.get( 0 );
    String serverPath = item.getSourceServerItem();

    // _collection is read without calling connect here; getExtendedItems above has already
    // connected when it reached the workspace. An empty items result from the cache, however,
    // returns early.
    IVersionControlClient client = _collection.getVersionControlClient();
    IBranchObject branch = _branchesCache.getBranch( client, serverPath, item.getItemType() == TFSItemType.Folder );
    if( branch != null ) {
      return branch.getName();
    }

    return "";
  }

  protected List<Change> doCompareWithBranch( File dir, String sReferenceBranch, IProgressMonitor monitor )
    throws SourceControlException, InterruptedException {

    if( !isServerPath( sReferenceBranch ) ) {
      throw new ExplainedSourceControlException( Messages.TFSSourceControl_IncorrectReferenceBranch );
    }

    ProgressWrapper progress = new ProgressWrapper( monitor, this, 7, 5 );

    progress.checkCancel();
    progress.startWork( 1 );

    try {
      connect();
      progress.worked( 1 );

      IVersionControlClient client = _collection.getVersionControlClient();

      IRepositoryPath path = getRepositoryPath( dir );
      String sourcePath = path.toExternalForm();

      String referencePath = TFSCompareBranchUtil.getUrlForBranch( client, sourcePath, sReferenceBranch );

      Logger.getLogger().debug( "TFS.compareWithBranch source: " + sourcePath );
      Logger.getLogger().debug( "TFS.compareWithBranch reference: " + referencePath );

      if( referencePath == null ) {
        throw new ExplainedSourceControlException( NLS.getFormatted( Messages.TFSSourceControl_CannotDetermineURL,
          new Object[]{ sourcePath } ) );
      }

      // collect reference items by relative path
      List<IItem> referenceItems = getItems( referencePath, TFSRecursionType.Full );
      Map<String, IItem> referenceMap = getItemsByRelPath( referencePath, referenceItems );

      progress.worked( 1 );
      progress.checkCancel();

      List<IChangeset> changesets = client.getMergeCandidates( sourcePath, referencePath, TFSRecursionType.Full );

      // changes tracked by server path of the item
      Map<String, Change> changedItems = new HashMap<String, Change>();

      progress.worked( 1 );
      progress.checkCancel();

      for( IChangeset changeset : changesets ) {
        String sRevision = String.valueOf( changeset.getChangesetId() );

        for( IChange tfsChange : changeset.getChanges() ) {
          IItem item = tfsChange.getItem();
          String itemPath = item.getServerItem();
          // Only changes below the source branch root are mapped; the extra character removed after
          // the prefix is the separator, e.g. "$/P/main/a/b.c" under "$/P/main" gives "a/b.c".
          if( itemPath.startsWith( sourcePath ) && itemPath.length() > sourcePath.length() ) {
            String relPath = itemPath.substring( sourcePath.length() + 1 );
            File file = new File( dir, relPath );

            TFSChangeType changeType = tfsChange.getChangeType();
            Change change = null;
            // Changesets are processed in the order the client returns them, and later ones
            // overwrite earlier entries for the same server path in changedItems.
            if( changeType == TFSChangeType.Add ) {
              change = new Change( file, Change.ChangeType.Added, null, null, //
                new RepositoryPath( itemPath ), sRevision );
            }
            else if( changeType == TFSChangeType.Edit ) {
              IItem referenceItem = referenceMap.get( relPath );
              if( referenceItem != null ) {
                String sChangesetId = String.valueOf( referenceItem.getChangesetId() );
                String sServerItem = referenceItem.getServerItem();
                change = new Change( file, Change.ChangeType.Version, //
                  new RepositoryPath( sServerItem ), sChangesetId, //
                  new RepositoryPath( itemPath ), sRevision );
              }
              else {
                //
                // item at referenced URL is missing,
                // keep it as added if it was added earlier
                //

                Change prevChange = changedItems.get( itemPath );
                if( prevChange != null && prevChange.getType() == Change.ChangeType.Added ) {
                  change = new Change( file, Change.ChangeType.Added, null, null, //
                    new RepositoryPath( itemPath ), sRevision );
                }
              }
            }

            if( change != null ) {
              changedItems.put( itemPath, change );
            }
          }
        }

        progress.checkCancel();
      }

      return new ArrayList<Change>( changedItems.values() );
    }
    finally {
      progress.done();
    }
  }

  /**
   * No default reference branch is offered; callers must give an explicit server path.
   */
  protected String doGetDefaultReferenceBranch( File dir ) {
    return "";
  }

  // ////////////////////////////////////////////////////////////////////////////
  // //////////////////////////////// Private methods /////////////////////////////
  // ////////////////////////////////////////////////////////////////////////////

  /**
   * Makes sure this interface is connected. If already connected does nothing, otherwise connects
   * to TFS after reading repository parameters.
   */
  private synchronized void connect() throws SourceControlException {
    // Connection is lazy and happens once; the synchronized check stops parallel callers from
    // opening two collections.
    if( _collection != null ) {
      //
      // already connected ...
      //

      return;
    }

    TFSRepositoryProperties tfsProperties = (TFSRepositoryProperties)getProperties();
    TFSRepositoryCredentials tfsCredentials = (TFSRepositoryCredentials)getCredentials();

    String sUrl = tfsProperties.getURL();
    String sUser = tfsCredentials.getUser();
    String sPass = tfsCredentials.getPassword();

    PerformanceMeter meter = getMeter( "TFSSourceControl.connect" );
    meter.start();

    try {
      // If ensureAuthenticated fails, the collection is closed and cleared below, so a later call
      // connects again.
      _collection = getElementsFactory().getTeamProjectCollection( sUrl, sUser, sPass );
      _collection.ensureAuthenticated();

      log( "connect", new String[]{ sUrl, sUser }, true );
    }
    catch( Throwable e ) {
      Logger.getLogger().warn( e );
      disconnect();

      // Every failure is rethrown as a SourceControlException, with known connection messages
      // turned into explained, unrecoverable ones.
      throw toSourceControlException( e );
    }
    finally {
      meter.stop();
    }
  }

  /**
   * Disconnects from TFS. If not connected does nothing.
   */
  private synchronized void disconnect() {
    log( "disconnect" );
    if( _collection != null ) {
      _collection.close();
      _collection = null;
    }
  }

  /**
   * Returns workspace object which maps paths to the given path.
   * 
   * @param sLocalPath Local path used for workspace read.
   * @return Workspace object which maps this path.
   */
  private IWorkspace getWorkspace( String sLocalPath ) throws SourceControlException {
    connect();

    PerformanceMeter meter = getMeter( "TFSSourceControl.getWorkspace" );
    meter.start();
    try {
      IVersionControlClient client = _collection.getVersionControlClient();
      return client.getWorkspace( sLocalPath );
    }
    catch( Throwable thr ) {
      Logger.getLogger().warn( thr );

      throw toSourceControlException( thr );
    }
    finally {
      meter.stop();
    }
  }

  /**
   * Returns list of items for given server or local path. This request works without getting any
   * particular revision. It is obtained for the latest one.
   * 
   * @param sPath Server or local path
   * @return List of items for given server or local path.
   */
  private List<IItem> getItems( String sPath ) throws SourceControlException {
    return getItems( sPath, TFSRecursionType.None );
  }

  /**
   * Returns list of items for given server or local path. This request works without getting any
   * particular revision. It is obtained for the latest one.
   * 
   * @param sPath Server or local path
   * @param recursionType Recursive query used to properly return multiple items.
   * 
   * @return List of items for given server or local path.
   */
  private List<IItem> getItems( String sPath, TFSRecursionType recursionType ) throws SourceControlException {
    connect();

    PerformanceMeter meter = getMeter( "TFSSourceControl.getItems" );
    meter.start();
    try {
      IVersionControlClient client = _collection.getVersionControlClient();
      return client.getItems( sPath, TFSVersionSpec.LATEST, recursionType );
    }
    catch( Throwable e ) {
      Logger.getLogger().warn( e );

      throw toSourceControlException( e );
    }
    finally {
      meter.stop();
    }
  }

  /**
   * Returns list of extended items for local path.
   */
  private List<IExtendedItem> getExtendedItems( String sLocalPath, TFSRecursionType recursion )
    throws SourceControlException {

    List<IExtendedItem> result = null;
    // Fully recursive queries bypass the cache, because only single-file and one-level results are
    // stored in it.
    if( _bEnableCacheRead && recursion != TFSRecursionType.Full ) {
      result = (List)_itemsCache.getFromCache( sLocalPath );
    }

    if( result != null ) {
      return result;
    }

    IWorkspace workspace = getWorkspace( sLocalPath );
    if( workspace == null ) {
      Logger.getLogger().info( "Cannot obtain workspace for local path " + sLocalPath );
      return Collections.emptyList();
    }

    PerformanceMeter meter = getMeter( "TFSSourceControl.getExtendedItems" );
    meter.start();
    try {
      TFSItemSpec[] querySpec = { new TFSItemSpec(sLocalPath, recursion) };
      IExtendedItem[] aItems = workspace.getExtendedItems( querySpec,
        TFSDeletedState.NonDeleted, TFSItemType.Any );

      if( aItems == null ) {
        aItems = new IExtendedItem[0];
      }

      //
      // filter out non-controlled items
      //

      result = new ArrayList<IExtendedItem>( aItems.length );
      for( IExtendedItem item : aItems ) {
        // Items with latest version 0 exist only locally, for example pending adds, and are
        // treated as not controlled.
        if( item.getLatestVersion() > 0 ) {
          result.add( item );
        }
      }
    }
    catch( Throwable e ) {
      Logger.getLogger().warn( e );

      throw toSourceControlException( e );
    }
    finally {
      meter.stop();
    }

    // add obtained values to the cache
    if( _bEnableCacheWrite ) {
      //
      // store file items separately by their local path
      //

      for( IExtendedItem item : result ) {
        // Each file is cached under its own local path as a one-element list, so later single-file
        // lookups (recursion None) hit the cache after a one-level directory query.
        if( item.getItemType() == TFSItemType.File ) {
          _itemsCache.addToCache( item.getLocalPath(), Arrays.asList( new IExtendedItem[]{ item } ) );
        }
      }

      // Only a one-level result is cached under the queried path. A None query for a folder is not
      // stored, so a folder key always maps to its children listing.
      if( recursion == TFSRecursionType.OneLevel ) {
        _itemsCache.addToCache( sLocalPath, result );
      }
    }

    return result;
  }

  /**
   * Checks whether the file content differs from the hash stored in its pending change.
   * 
   * @param sLocalPath Local path of the file.
   * @return <code>true</code> if the file has a pending change and its content hash differs.
   * @throws SourceControlException Couldn't obtain workspace or pending changes.
   */
  private boolean isModifiedFileHash( String sLocalPath ) throws SourceControlException {

    IPendingChange[] changes = getPendingChanges( sLocalPath, false );

    // Only the first pending change is compared; a file with no pending change is reported as
    // unmodified.
    if( changes.length > 0 ) {
      byte[] hashValue = changes[0].getHashValue();
      byte[] currentHash = FileUtil.calculateChecksum( new File( sLocalPath ) );

      // The current checksum is compared with the hash recorded on the pending change. This
      // assumes FileUtil.calculateChecksum uses the same algorithm as the server hash; if the
      // pending change has no hash, the result is reported as modified.
      return !Arrays.equals( hashValue, currentHash );
    }

    return false;
  }

  /**
   * Queries history of changesets under given server or local path.
   * 
   * @param sPath Server or local path of the resource.
   * @param recursion Recursive flags for history query.
   * @return List of changesets for specified path.
   * @throws SourceControlException Cannot obtain history for given resource.
   */
  List<IChangeset> queryHistory( String sPath, TFSRecursionType recursion ) throws SourceControlException {
    return queryHistory( sPath, recursion, null, null );
  }

  /**
   * Queries history of changesets under given server or local path.
   * 
   * @param sPath Server or local path of the resource.
   * @param recursion Recursive flags for history query.
   * @param fromVersion History item bottom boundary.
   * @param toVersion History item top boundary.
   * @return List of changesets for specified path and query arguments.
   * @throws SourceControlException Cannot obtain history for given resource.
   */
  List<IChangeset> queryHistory( String sPath, TFSRecursionType recursion, //
    TFSVersionSpec fromVersion, TFSVersionSpec toVersion ) throws SourceControlException {

    connect();

    PerformanceMeter meter = getMeter( "TFSSourceControl.queryHistory" );
    meter.start();
    try {
      IVersionControlClient client = _collection.getVersionControlClient();
      return client.queryHistory( sPath, recursion, fromVersion, toVersion );
    }
    catch( Throwable e ) {
      Logger.getLogger().warn( e );

      throw toSourceControlException( e );
    }
    finally {
      meter.stop();
    }
  }

  /**
   * Returns branch object from given item and specified version.
   * 
   * @param sPath Path of the item.
   * @param version Item version.
   * @return Returns item for given path, possibly containing branch information.
   * @throws SourceControlException Client method exceptions.
   */
  IItem getBranchFromItem( String sPath, int version ) throws SourceControlException {

    connect();

    PerformanceMeter meter = getMeter( "TFSSourceControl.getBranchFromItem" );
    meter.start();
    try {
      IVersionControlClient client = _collection.getVersionControlClient();
      return client.getBranchFromItem( sPath, new TFSVersionSpec( version ) );
    }
    catch( Throwable e ) {
      Logger.getLogger().warn( e );

      throw toSourceControlException( e );
    }
    finally {
      meter.stop();
    }
  }

  /**
   * Pends edit for given path.
   * 
   * @param sLocalPath Local path for which edit shall be appended.
   */
  private void pendEdit( String sLocalPath ) throws SourceControlException {
    IWorkspace workspace = getWorkspace( sLocalPath );
    if( workspace == null ) {
      Logger.getLogger().info( "Cannot obtain workspace to edit path " + sLocalPath );
      return;
    }

    PerformanceMeter meter = getMeter( "TFSSourceControl.pendEdit" );
    meter.start();
    try {
      workspace.pendEdit( sLocalPath );
    }
    catch( Throwable e ) {
      Logger.getLogger().warn( e );

      throw toSourceControlException( e );
    }
    finally {
      meter.stop();
    }
  }

  /**
   * Pends addition for given local path.
   * 
   * @param sLocalPath Path that should be added.
   * @param bRecursive Use recursive pend add mechanism.
   */
  private void pendAdd( String sLocalPath, boolean bRecursive ) throws SourceControlException {
    IWorkspace workspace = getWorkspace( sLocalPath );
    if( workspace == null ) {
      Logger.getLogger().info( "Cannot obtain workspace to add path " + sLocalPath );
      return;
    }

    PerformanceMeter meter = getMeter( "TFSSourceControl.pendAdd" );
    meter.start();
    try {
      workspace.pendAdd( sLocalPath, bRecursive );
    }
    catch( Throwable e ) {
      Logger.getLogger().warn( e );

      throw toSourceControlException( e );
    }
    finally {
      meter.stop();
    }
  }

  /**
   * Pends deletion for given path.
   * 
   * @param sLocalPath Local path to be deleted.
   */
  private void pendDelete( String sLocalPath ) throws SourceControlException {
    IWorkspace workspace = getWorkspace( sLocalPath );
    if( workspace == null ) {
      Logger.getLogger().info( "Cannot obtain workspace to delete path " + sLocalPath );
      return;
    }

    PerformanceMeter meter = getMeter( "TFSSourceControl.pendDelete" );
    meter.start();
    try {
      workspace.pendDelete( sLocalPath );
    }
    catch( Throwable e ) {
      Logger.getLogger().warn( e );

      throw toSourceControlException( e );
    }
    finally {
      meter.stop();
    }
  }

  /**
   * Undoes pending changes for specified path and all children.
   * 
   * @param sLocalPath Local path for which edit shall be undone.
   */
  private void undoEdit( String sLocalPath ) throws SourceControlException {
    IWorkspace workspace = getWorkspace( sLocalPath );
    if( workspace == null ) {
      Logger.getLogger().info( "Cannot obtain workspace to unedit path " + sLocalPath );
      return;
    }

    PerformanceMeter meter = getMeter( "TFSSourceControl.undoEdit" );
    meter.start();
    try {
      // Undo is fully recursive, dropping pending changes for the path and everything beneath it.
      workspace.undo( sLocalPath, TFSRecursionType.Full );
    }
    catch( Throwable e ) {
      Logger.getLogger().warn( e );

      throw toSourceControlException( e );
    }
    finally {
      meter.stop();
    }
  }

  /**
   * Gets recursively all files specified by local path.
   * 
   * @param sLocalPath Local path for which get shall be performed.
   */
  private void recursiveGet( String sLocalPath ) throws SourceControlException {
    //
    // get workspace
    //

    IWorkspace workspace = getWorkspace( sLocalPath );
    if( workspace == null ) {
      Logger.getLogger().info( "Cannot obtain workspace to r-get path " + sLocalPath );
      return;
    }

    PerformanceMeter meter = getMeter( "TFSSourceControl.recursiveGet" );
    meter.start();
    try {
      // The latest version on the server is requested, so newer server changes are fetched.
      TFSVersionSpec versionSpec = TFSVersionSpec.LATEST;
      TFSGetRequest request = new TFSGetRequest( sLocalPath, TFSRecursionType.Full, versionSpec );
      workspace.get( request );
    }
    catch( Throwable e ) {
      Logger.getLogger().warn( e );

      throw toSourceControlException( e );
    }
    finally {
      meter.stop();
    }
  }

  /**
   * Checks in pending changes of given local path, if there are any, with provided comment.
   * 
   * @param sLocalPath Local path for which check-in shall be performed.
   * @param sComment Checkin comment.
   * @param bRecursive Recursively check-in all pending changes.
   */
  private void checkinImpl( String sLocalPath, String sComment, boolean bRecursive )
    throws SourceControlException {
    IWorkspace workspace = getWorkspace( sLocalPath );
    if( workspace == null ) {
      Logger.getLogger().info( "Cannot obtain workspace to checkin path " + sLocalPath );
      return;
    }

    IPendingChange[] aChanges = getPendingChanges( sLocalPath, bRecursive );

    // With nothing pending, no check-in is sent, so the call is a no-op rather than an error.
    if( aChanges.length == 0 ) {
      //
      // no changes to be committed -> nothing to do
      //

      return;
    }

    PerformanceMeter meter = getMeter( "TFSSourceControl.checkIn" );
    meter.start();
    try {
      workspace.checkIn( aChanges, sComment );
    }
    catch( Throwable e ) {
      Logger.getLogger().warn( e );

      throw toSourceControlException( e );
    }
    finally {
      meter.stop();

      // The cache is cleared even if check-in fails, since part of the changes may already have
      // been applied on the server.
      _itemsCache.clear();
    }
  }

  /**
   * Returns array of pending changes for given file.
   * 
   * @param sLocalPath Local path of the file.
   * @param bRecursive Recursive search for items.
   * @return Array of pending changes.
   * @throws SourceControlException Couldn't obtain workspace or pending changes.
   */
  private IPendingChange[] getPendingChanges( String sLocalPath, boolean bRecursive )
    throws SourceControlException {
    IWorkspace workspace = getWorkspace( sLocalPath );
    if( workspace == null ) {
      Logger.getLogger().info( "Cannot obtain workspace to get pending changes for path " + sLocalPath );
      return new IPendingChange[0];
    }

    PerformanceMeter meter = getMeter( "TFSSourceControl.getPendingChanges" );
    meter.start();
    try {
      // A non-recursive request still uses OneLevel, which also covers direct children when the
      // path is a folder.
      TFSRecursionType recursionType = bRecursive ? TFSRecursionType.Full : TFSRecursionType.OneLevel;
      return workspace.getPendingChanges( sLocalPath, recursionType );
    }
    catch( Throwable e ) {
      Logger.getLogger().warn( e );

      throw toSourceControlException( e );
    }
    finally {
      meter.stop();
    }
  }

  /**
   * Downloads file contents from given repository path for provided version.
   * 
   * @param sRepositoryPath Path that shall be downloaded.
   * @param version Version specification of the download.
   * @param out Output stream for file content.
   * @throws SourceControlException Exception thrown by provider implementation.
   */
  private void downloadFile( String sRepositoryPath, TFSVersionSpec version, OutputStream out )
    throws SourceControlException {

    // get file from cache
    byte[] content = _contentCache.getContent( sRepositoryPath, version.getRevision() );
    // A cache hit is written straight to the caller's stream. If that write fails, the code falls
    // through and downloads again instead of failing.
    if( content != null ) {
      try {
        out.write( content );
        return;
      }
      catch( IOException e ) {
        Logger.getLogger().warn( e );
      }
    }

    connect();

    PerformanceMeter meter = getMeter( "TFSSourceControl.downloadFile" );
    meter.start();
    try {
      IVersionControlClient client = _collection.getVersionControlClient();

      ByteArrayOutputStream bout;
      // When the caller already passes a ByteArrayOutputStream, the download goes into it
      // directly, avoiding a second copy; otherwise a temporary buffer is used so the bytes can
      // also be cached.
      if( out instanceof ByteArrayOutputStream ) {
        bout = (ByteArrayOutputStream)out;
      }
      else {
        bout = new ByteArrayOutputStream();
      }

      client.downloadFile( sRepositoryPath, version, bout );

      content = bout.toByteArray();
      // The content is cached before it is copied to the caller, so a failing caller stream still
      // leaves a usable cache entry.
      _contentCache.setContent( sRepositoryPath, version.getRevision(), content );

      // The bytes are copied only when a temporary buffer was used; otherwise the caller's stream
      // already holds the content.
      if( bout != out ) {
        out.write( content );
      }
    }
    catch( Throwable e ) {
      Logger.getLogger().warn( e );

      throw toSourceControlException( e );
    }
    finally {
      meter.stop();
    }
  }

  /**
   * Gets content for diff from local file. If repository version is provided, then obtains the file
   * from repository.
   * 
   * @param sMixedPath Local or repository path.
   * @param sRevision Repository version or <code>null</code> if local file is requested.
   * @return Content for provided file.
   */
  private String getDiffContent( String sMixedPath, String sRevision ) throws SourceControlException {
    try {
      if( sRevision == null ) {
        //
        // return local file content
        //

        return readFile( sMixedPath );
      }

      String sServerPath = null;
      // A revision that does not parse falls back to 0, which skips the content cache.
      int revision = UInteger.parseInt( sRevision, 0 );

      if( isServerPath( sMixedPath ) ) {

        sServerPath = sMixedPath;
      }
      else {
        List<IExtendedItem> items = getExtendedItems( sMixedPath, TFSRecursionType.None );
        if( items.isEmpty() ) {
          return "";
        }

        IExtendedItem item = items.get( 0 );
        // An unmodified local file whose workspace version equals the requested revision is read
        // from disk, which saves a server download.
        if( item.getChangeType() == TFSChangeType.None && item.getLocalVersion() == revision ) {
          //
          // return locally known file content
          //

          return readFile( sMixedPath );
        }

        sServerPath = item.getSourceServerItem();
      }

      TFSVersionSpec spec = new TFSVersionSpec( revision );

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      downloadFile( sServerPath, spec, baos );

      // The bytes are decoded with the platform default charset.
      return baos.toString();
    }
    catch( Throwable e ) {
      Logger.getLogger().warn( e );

      throw toSourceControlException( e );
    }
  }

  /**
   * A convenience method for the reading file content.
   * 
   * @param sLocalPath Path of the file which content shall be obtained.
   * @return File content from a given path.
   */
  private static String readFile( String sLocalPath ) throws IOException {
    return FileUtil.readFile( new File( sLocalPath ) );
  }

  /**
   * Returns <code>true</code> if provided path is a repository path.
   * 
   * @param sPath Path to be verified.
   * @return Is repository path.
   */
  private static boolean isServerPath( String sPath ) {
    if( UString.isEmpty( sPath ) ) {
      return false;
    }
    // Server paths are recognized solely by a leading '$'; anything else, including empty or null
    // input, is treated as local.
    if( sPath.charAt( 0 ) == '$' ) {
      return true;
    }
    return false;
  }

  /**
   * Method used to obtain performance meter.
   * 
   * @param sMeterId Meter identifier.
   * @return Performance meter for given identifier.
   */
  private static PerformanceMeter getMeter( String sMeterId ) {
    return Profiler.getProfiler( PROFILER_ID ).getMeter( TFSSourceControl.class, sMeterId );
  }

  /**
   * Converts throwable into subclass of source control exception.
   * 
   * @param thr Throwable to be converted.
   * @return Converted exception.
   */
  private SourceControlException toSourceControlException( Throwable thr ) {
    // Existing source control exceptions are passed through unchanged so that their subtype, such
    // as explained or unrecoverable, is kept.
    if( thr instanceof SourceControlException ) {
      return (SourceControlException)thr;
    }

    ExplainedSourceControlException explained = toExplainedException( thr );
    if( explained != null ) {
      return explained;
    }

    // Unrecognized errors keep only their message; the original stack trace is not attached.
    return new SourceControlException( thr.getMessage() );
  }

  /**
   * Converts throwable into explained source control exception.
   * 
   * @param thr Throwable to be converted.
   * @return Converted exception or <code>null</code> if the error is not recognized.
   */
  private ExplainedSourceControlException toExplainedException( Throwable thr ) {
    TFSRepositoryProperties tfsProperties = (TFSRepositoryProperties)getProperties();
    return toExplainedException( thr, tfsProperties.getURL() );
  }

  /**
   * Converts throwable with a recognized connection error message into explained exception.
   * 
   * @param thr Throwable to be converted.
   * @param sSeverUrl Server URL reported in the message.
   * @return Converted exception or <code>null</code> if the error is not recognized.
   */
  static ExplainedSourceControlException toExplainedException( Throwable thr, String sSeverUrl ) {
    // A throwable with no message, or only whitespace, cannot be matched and yields null, so the
    // caller wraps it generically.
    if( UString.isEmptyTrimmed( thr.getMessage() ) ) {
      return null;
    }

    String sMsg = thr.getMessage();
    // Matching is case-insensitive substring search on the message text, so wording changes in the
    // client library silently stop the classification.
    String sMsgLower = sMsg.toLowerCase();

    //
    // following codes are rather generic
    // we need to include the URL that was set earlier
    //

    if( sMsgLower.contains( "access denied" ) ) {
      String sError = NLS.getFormatted( Messages.TFSSourceControl_CannotConnect, new Object[]{ sSeverUrl, sMsg } );
      return new UnrecoverableSourceControlException( sError );
    }

    if( sMsgLower.contains( "no route to host" ) || sMsgLower.contains( "connection timed out" )
        || sMsgLower.contains( "connection refused" ) ) {
      String sError = NLS.getFormatted( Messages.TFSSourceControl_CannotConnect, new Object[]{ sSeverUrl, sMsg } );
      return new UnrecoverableSourceControlException( sError );
    }

    if( sMsgLower.contains( "collection is stopped" ) ) {
      String sError = NLS.getFormatted( Messages.TFSSourceControl_CannotConnect, new Object[]{ sSeverUrl, sMsg } );
      return new UnrecoverableSourceControlException( sError );
    }

    // A 404 names only the server URL, not the raw message, unlike the other recognized errors.
    if( sMsgLower.contains( "http status: 404" ) ) {
      String sError = NLS.getFormatted( Messages.TFSSourceControl_NotFound, new Object[]{ sSeverUrl } );
      return new UnrecoverableSourceControlException( sError );
    }

    return null;
  }

  /**
   * Returns original path from revision or <code>sDefaultPath</code> if not provided.
   */
  private static String getOriginalPath( Revision rev, String sDefaultPath ) {
    if( rev == null ) {
      return sDefaultPath;
    }

    // A revision may record the path the item had at that time, for example before a rename;
    // otherwise the current path is used.
    String sOriginalPath = HistoryTree.getOriginalPath( rev );
    if( sOriginalPath == null ) {
      sOriginalPath = sDefaultPath;
    }

    return sOriginalPath;
  }

  // //////////////////////////////////
  // organize branches content
  // //////////////////////////////////

  private static Map<String, IItem> getItemsByRelPath( String rootPath, List<IItem> items ) {
    Map<String, IItem> result = new HashMap<String, IItem>();
    for( IItem item : items ) {
      if( item.getItemType() != TFSItemType.File ) {
        continue;
      }

      String itemPath = item.getServerItem();
      if( !itemPath.startsWith( rootPath ) ) {
        continue;
      }

      // Items equal to the root itself are excluded by the file-type filter; a file path exactly
      // matching the root would make this substring throw.
      String relPath = itemPath.substring( rootPath.length() + 1 );
      result.put( relPath, item );
    }
    return result;
  }

  public IElementsFactory getElementsFactory() {
    return _factory;
  }

  // ////////////////////////////////////////////////////////////////////////////
  // //////////////////// Private member classes //////////////////////////////////
  // ////////////////////////////////////////////////////////////////////////////

  private static class ContentCache {

    private final Map<String, byte[]> _map = new HashMap<String, byte[]>();
    private final List<String> _fifo = new ArrayList<String>();
    private int _maxSize = 5;

    public ContentCache( int maxSize ) {
      _maxSize = maxSize;
    }

    public synchronized byte[] getContent( String sServerPath, int revision ) {
      // Revisions of zero or below, such as the latest-version spec, are never cached, because the
      // content behind them can change on the server between calls.
      if( revision <= 0 ) {
        return null;
      }

      String sKey = getKey( sServerPath, revision );
      return _map.get( sKey );
    }

    public synchronized void setContent( String sServerPath, int revision, byte[] content ) {
      // Only concrete positive revisions are stored; latest-version downloads must always go back
      // to the server.
      if( revision <= 0 ) {
        return;
      }

      String sKey = getKey( sServerPath, revision );
      // A duplicate key is left untouched so the FIFO list never holds the same key twice, which
      // keeps the map and list sizes equal for eviction.
      if( _map.containsKey( sKey ) ) {
        return;
      }

      // Evicts in insertion order (first in, first out), so a content read often is still dropped
      // once five newer revisions have been stored; with the default size of 5, storing a sixth
      // key removes the oldest one.
      if( _map.size() == _maxSize ) {
        String sFirstKey = _fifo.get( 0 );
        _fifo.remove( 0 );
        _map.remove( sFirstKey );
      }

      _map.put( sKey, content );
      _fifo.add( sKey );
    }

    public synchronized void clear() {
      _map.clear();
      _fifo.clear();
    }

    private static String getKey( String sPath, int revision ) {
      // The key joins path and revision with a dash, e.g. path "$/P/a.c" and revision 12 give
      // "$/P/a.c-12". MessageFormat formats numbers with grouping, so 1234 becomes "1,234"; this
      // is consistent because reads and writes build keys the same way.
      return MessageFormat.format( "{0}-{1}", sPath, revision );
    }
  }
}
