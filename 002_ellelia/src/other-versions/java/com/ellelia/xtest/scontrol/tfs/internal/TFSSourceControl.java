/*
 * Adapts a Team Foundation Server version control client, built by an injected factory, to the
 * AbstractSourceControl contract. The base class calls the do* hooks, and each hook delegates to
 * private helpers. Every helper connects lazily, times its call with a profiler meter, and turns
 * any throwable into a SourceControlException. Paths whose first character is '$' are treated as
 * server paths and queried as server items. Other paths are treated as local paths and resolved
 * through the workspace that maps them. Three caches share state across calls: extended items per
 * local path (cleared after any operation that changes status), downloaded file bytes for numbered
 * revisions, and branch objects.
 */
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
import com.ellelia.xtest.scontrol.FileStatus;
import com.ellelia.xtest.scontrol.FullFileStatus;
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
import com.ellelia.xtest.scontrol.api.extensions.Change.ChangeType;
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

public class TFSSourceControl extends AbstractSourceControl implements ISourceControl2 {

  /**
   * Used only by connect, to build the project collection from the configured URL and credentials.
   */
  private final IElementsFactory          _factory;
  /**
   * The live connection. Only connect sets it, and it goes back to null in disconnect or when
   * connect fails; helpers call connect before they dereference it.
   */
  private ITeamProjectCollection          _collection      = null;

  /**
   * Keeps downloaded bytes for up to 5 server path and revision pairs, evicting the oldest first;
   * latest-version downloads are never stored.
   */
  private final ContentCache              _contentCache    = new ContentCache( 5 );
  /**
   * Consulted by doGetBranchName so that repeated lookups for the same server path can be answered
   * from the cache.
   */
  private final BranchObjectsCache        _branchesCache   = new BranchObjectsCache();
  /**
   * Maps a local path to the list of extended items last read for it. getExtendedItems fills it,
   * and setEditable, update and checkin clear it because item status changes.
   */
  private final AbstractSourceControlCache _itemsCache      = SourceControlCacheUtil.newMemoryCache( -1 );

  /**
   * Groups every meter created by getMeter under one profiler.
   */
  private final static String             PROFILER_ID      = "TFS Source Control";

  /**
   * @param repository repository descriptor
   * @param preferences user preferences
   * @param factory TFS elements factory
   */
  public TFSSourceControl( RepositoryDescription repository, IScmPreferences preferences, IElementsFactory factory ) {
    super( repository, preferences );
    _factory = factory;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ellelia.xtest.scontrol.AbstractSourceControl#resetCache()
   */
  @Override
  public void resetCache() {
    // Empties the base caches first, then all three caches of this class, so that the next status,
    // content or branch query goes to the server.
    super.resetCache();
    _itemsCache.clear();
    _contentCache.clear();
    _branchesCache.resetCache();
  }

  @Override
  protected void resetCache( String sLocalPath ) {
    super.resetCache( sLocalPath );
    // Drops only the cached item list for this path; the content and branch caches are left as
    // they are.
    _itemsCache.removeEntry( sLocalPath, true );
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ellelia.xtest.scontrol.AbstractSourceControl#shutdown()
   */
  @Override
  public void shutdown() {
    super.shutdown();
    // Closes the collection after the base shutdown; a later call that needs the server will
    // connect again.
    disconnect();
  }

  @Override
  protected void doCheckConnection() throws SourceControlException {
    // When a collection already exists, connect returns at once, so this check contacts the server
    // only when there is no connection yet.
    connect();
  }

  @Override
  protected boolean doIsControlled( String sMixedPath ) throws SourceControlException {

    boolean bControlled = false;
    try {
      // Server paths are checked against items at the latest version; local paths are checked
      // through the workspace mapping, which keeps only non-deleted items that have a server
      // version.
      if( isServerPath( sMixedPath ) ) {
        List<IItem> items = getItems( sMixedPath );
        bControlled = !items.isEmpty();
      } else {
        List<IExtendedItem> items = getExtendedItems( sMixedPath, TFSRecursionType.None );
        bControlled = !items.isEmpty();
      }
    } catch( SourceControlException e ) {
      // if path does not exist isControlled should return false
      bControlled = false;
    }

    log( "isControlled", sMixedPath, bControlled );
    return bControlled;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ellelia.xtest.scontrol.AbstractSourceControl#isEditable(java.lang. String)
   */
  @Override
  protected boolean doIsEditable( String sLocalPath ) throws SourceControlException {
    List<IExtendedItem> items = getExtendedItems( sLocalPath, TFSRecursionType.None );
    if( items.isEmpty() ) {
      throw new SourceControlException( "Cannot get extended item for file: " + sLocalPath );
    }

    // Only the first item is inspected. An item with no pending change, or with any change type
    // other than Edit, reports false.
    boolean bEditable = items.get( 0 ).getChangeType() == TFSChangeType.Edit;
    log( "isEditable", sLocalPath, bEditable );
    return bEditable;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ellelia.xtest.scontrol.AbstractSourceControl#listFiles(java.lang. String, boolean)
   */
  @Override
  protected String[] doListFiles( String sMixedPath, boolean bRecursive ) throws SourceControlException {
    // Recursive listing walks the whole subtree; otherwise only the direct children of the path
    // are returned.
    TFSRecursionType recursionType = bRecursive ? TFSRecursionType.Full : TFSRecursionType.OneLevel;
    List<IItem> items = getItems( sMixedPath, recursionType );
    List<String> paths = new ArrayList<String>();
    for( IItem item : items ) {
      if( item.getItemType() != TFSItemType.File ) {
        continue;
      }
      // A non-zero deletion id marks a deleted item that the server still reports.
      if( item.getDeletionId() != 0 ) {
        // don't include deleted files
        continue;
      }
      // Server paths are collected even when the request used a local path.
      paths.add( item.getServerItem() );
    }
    String[] asRepositoryPaths = paths.toArray( new String[ paths.size() ] );
    log( "listFiles", sMixedPath, asRepositoryPaths.length );
    return asRepositoryPaths;
  }

  @Override
  protected String doGetRepositoryPath( String sLocalPath ) throws SourceControlException {
    List<IExtendedItem> items = getExtendedItems( sLocalPath, TFSRecursionType.None );
    if( items.isEmpty() ) {
      throw new SourceControlException( "Cannot get repository path for not controlled file: " + sLocalPath );
    }
    // Gives the server path the local item maps to, taken from the first extended item.
    String sRepositoryPath = items.get( 0 ).getSourceServerItem();
    log( "getRepositoryPath", sLocalPath, sRepositoryPath );
    return sRepositoryPath;
  }

  @Override
  protected void doSetEditable( String sLocalPath, String sComment ) throws SourceControlException {
    log( "setEditable", sLocalPath );
    pendEdit( sLocalPath );
    // The whole item cache is dropped, not just this path, because the pending edit changes the
    // change type that status queries read from cached items.
    _itemsCache.clear(); // status has changed
  }

  @Override
  protected void doCheckin( String sLocalPath, String sComment ) throws SourceControlException {
    log( "checkin", new String[] { sLocalPath, sComment } );
    // Passing false makes getPendingChanges look only one level deep, so pending changes below a
    // directory are not checked in.
    checkinImpl( sLocalPath, sComment, false );
  }

  @Override
  protected void doUpdate( String sLocalPath, boolean bOverwriteLocalModifications ) throws SourceControlException {
    log( "update", sLocalPath );

    if( bOverwriteLocalModifications ) {
      // Undoing pending changes first discards local edits, so the following get can bring back
      // the server content.
      undoEdit( sLocalPath );
    }

    // Fetches the latest version of the whole subtree into the workspace.
    recursiveGet( sLocalPath );
    _itemsCache.clear(); // status has changed
  }

  @Override
  protected void doUpdateToStream( String sRepositoryPath, String sRevision, OutputStream out )
    throws SourceControlException {
    log( "updateToStream", new String[] { sRepositoryPath, sRevision } );
    // A null revision means latest. A revision that is not an integer, such as "abc", is logged
    // and also falls back to latest instead of failing.
    TFSVersionSpec version = TFSVersionSpec.LATEST;
    if( sRevision != null ) {
      try {
        version = new TFSVersionSpec( Integer.parseInt( sRevision ) );
      } catch( NumberFormatException e ) {
        Logger.getLogger().warn( "Invalid version format: " + sRevision );
      }
    }
    downloadFile( sRepositoryPath, version, out );
  }

  @Override
  protected void doAdd( String sLocalPath, String sComment ) throws SourceControlException {
    log( "add", sLocalPath );
    // Adding fails up front when the parent directories cannot be brought under control, so no
    // pending add is left behind.
    if( !SourceControlUtil.ensureParentIsControlled( this, new File( sLocalPath ), sComment ) ) {
      throw new SourceControlException( "Cannot add: " + sLocalPath + ". Cannot add parent directories." );
    }
    // A directory is pended and checked in recursively; a single file uses one-level
    // pending-change lookup.
    boolean bRecursive = new File( sLocalPath ).isDirectory();
    pendAdd( sLocalPath, bRecursive );
    checkinImpl( sLocalPath, sComment, bRecursive );
  }

  @Override
  protected void doAddDir( String sDirPath, String sComment, boolean bRecursive ) throws SourceControlException {
    log( "addDir", sDirPath );
    if( !SourceControlUtil.ensureParentIsControlled( this, new File( sDirPath ), sComment ) ) {
      throw new SourceControlException( "Cannot add directory: " + sDirPath + ". Cannot add parent directories." );
    }
    pendAdd( sDirPath, bRecursive );
    // Checkin is always recursive here, so every pending add under the directory is committed even
    // when only the directory itself was pended.
    checkinImpl( sDirPath, sComment, true );
  }

  @Override
  protected void doRemove( String sLocalPath, String sComment ) throws SourceControlException {
    log( "remove", sLocalPath );
    // The delete is pended and then committed at once, with the same one-level pending-change
    // lookup as doCheckin.
    pendDelete( sLocalPath );
    checkinImpl( sLocalPath, sComment, false );
  }

  @Override
  protected String doGetWorkingRevision( String sLocalPath ) throws SourceControlException {
    List<IExtendedItem> items = getExtendedItems( sLocalPath, TFSRecursionType.None );
    if( items.isEmpty() ) {
      throw new SourceControlException( "Cannot get working revision for not controlled file: " + sLocalPath );
    }
    // The local version is the changeset number the workspace copy was fetched at, turned into a
    // string.
    String sWorkingRevision = String.valueOf( items.get( 0 ).getLocalVersion() );
    log( "getWorkingRevision", sLocalPath, sWorkingRevision );
    return sWorkingRevision;
  }

  @Override
  protected List<Difference> doDiff( String sLocalPath ) throws SourceControlException {
    // A null revision makes getDiffContent read the file on disk; the base side is the server
    // content at the working revision.
    String sLocalFile = getDiffContent( sLocalPath, null );
    String sWorkingRev = getWorkingRevision( sLocalPath );
    // When the item has no pending change and its local version equals the working revision,
    // getDiffContent reads the local file instead of downloading.
    String sTargetFile = getDiffContent( sLocalPath, sWorkingRev );

    List<Difference> diff = SourceControlUtil.diff( sTargetFile, sLocalFile );
    log( "diff1", new Object[] { sLocalPath }, diff.size() );
    return diff;
  }

  @Override
  protected List<Difference> doDiff( String sLocalPath, Revision revision ) throws SourceControlException {
    String sLocalFile = getDiffContent( sLocalPath, null );

    // Uses the path recorded for the revision in the history tree, so a file that was renamed
    // since is fetched under its old name.
    String sTargetPath = getOriginalPath( revision, sLocalPath );
    String sTargetFile = getDiffContent( sTargetPath, revision.getName() );

    List<Difference> diff = SourceControlUtil.diff( sTargetFile, sLocalFile );
    log( "diff2", new Object[] { sLocalPath, revision.getName() }, diff.size() );
    return diff;
  }

  @Override
  protected List<Difference> doDiff( String sMixedPath, Revision rev1, Revision rev2 ) throws SourceControlException {
    String sPath1 = getOriginalPath( rev1, sMixedPath );
    String sFileContent1 = null;
    // A missing or deleted first revision leaves its content null, and the diff then treats the
    // whole second side as new.
    if( (rev1 != null) && !rev1.isDeleted() ) {
      sFileContent1 = getDiffContent( sPath1, rev1.getName() );
    }

    String sFileContent2 = null;
    String sName2 = "";
    // With a second revision, its own original path is used and a deleted revision contributes
    // null content; without one, the working revision of the given path is compared.
    if( rev2 != null ) {
      sName2 = rev2.getName();
      String sPath2 = getOriginalPath( rev2, sMixedPath );
      if( !rev2.isDeleted() ) {
        sFileContent2 = getDiffContent( sPath2, sName2 );
      }
    } else {
      String sWorkingRev = getWorkingRevision( sMixedPath );
      sFileContent2 = getDiffContent( sMixedPath, sWorkingRev );
    }

    List<Difference> diff = SourceControlUtil.diff( sFileContent1, sFileContent2 );
    // Empty names stand in for absent revisions only in the log entry.
    String sName1 = (rev1 != null) ? rev1.getName() : "";
    log( "diff3", new Object[] { sMixedPath, sName1, sName2 }, diff.size() );
    return diff;
  }

  @Override
  protected HistoryTree doGetHistory( String sMixedPath ) throws SourceControlException {
    HistoryTree result = TFSHistoryUtil.getHistory( this, sMixedPath );
    // An empty history is reported as an error rather than returned.
    if( result.getCount() == 0 ) {
      throw new SourceControlException( "Cannot get history for path: " + sMixedPath );
    }
    log( "getHistory", sMixedPath, result.getCount() );
    return result;
  }

  @Override
  protected Map<String,HistoryTree> doGetHistory( final String[] asMixedPaths, IProgressMonitor monitor )
    throws SourceControlException, InterruptedException {
    // Only the first path decides: if it starts with '$', the base implementation handles the
    // whole array.
    if( isServerPath( asMixedPaths[ 0 ] ) ) {
      return super.doGetHistory( asMixedPaths, monitor );
    }

    Map<String,HistoryTree> result = new HashMap<String,HistoryTree>();
    // The iterator yields batches of files. A one-file batch goes through single-path history, and
    // a larger batch is queried once for the parent directory of its first file.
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
        if( aRequestArray.length == 1 ) {
          String sPath = aRequestArray[ 0 ].getPath();
          result.put( sPath, doGetHistory( sPath ) );
          continue;
        }
        File dir = aRequestArray[ 0 ].getParentFile();
        // A file with no parent directory cannot be queried as a batch, so its paths are left out
        // of the result after a warning.
        if( dir == null ) {
          Logger.getLogger().warn( "Expected parent path to get history for " + Arrays.asList( aRequestArray ) );
          continue;
        }
        // One directory query returns histories keyed by path for all files in the batch, which
        // are merged into the combined result.
        Map<String,HistoryTree> dirResult = TFSHistoryUtil.getHistory( this, dir, aRequestArray );
        log( "getHistories", dir.getPath(), dirResult.size() );
        result.putAll( dirResult );
        progress.finishWork();
      }
    } finally {
      progress.done();
    }
    return result;
  }

  @Override
  protected File[] doExcludeIgnored( File[] aLocalPaths, IProgressMonitor progress ) throws SourceControlException,
    InterruptedException {
    List<File> result = new ArrayList<File>();
    for( File file : aLocalPaths ) {
      String sPath = file.getAbsolutePath();
      // Files for which no workspace is found are dropped from the result altogether, just like
      // ignored ones.
      IWorkspace workspace = getWorkspace( sPath );
      if( workspace != null ) {
        if( !workspace.isIgnored( sPath ) ) {
          result.add( file );
        } else {
          log( "isIgnored", new Object[] { sPath }, Boolean.valueOf( true ) );
        }
      }
    }
    // The logged value is the number of files removed, for example 10 paths in and 7 out logs 3.
    log( "doExcludeIgnored", new Object[] { aLocalPaths.length + " paths" }, aLocalPaths.length - result.size() );
    return result.toArray( new File[ result.size() ] );
  }

  /*
   * (non-Javadoc)
   *
   * @see com.ellelia.xtest.scontrol.AbstractSourceControl#doGetAnnotations(java.lang.String)
   */
  @Override
  protected FileAnnotations doGetAnnotations( String sLocalPath ) throws SourceControlException {
    File file = new File( sLocalPath );
    long date = -1;
    // AnnotateCalculator does the work, with this instance as its source control and the date and
    // flag values shown.
    FileAnnotations annots = AnnotateCalculator.calculateAnnotations( this, file, date, false );
    log( "getAnnotations", new Object[] { sLocalPath }, annots.getLineCount() );
    return annots;
  }

  @Override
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

        // Every requested file starts as NOT_CONTROLLED and is upgraded only when the server
        // returns a matching item.
        Set<String> requestedPaths = new HashSet<String>();
        for( File file : aRequestArray ) {
          // Paths are compared in lower case, so "C:\Work\A.java" from the server matches a
          // request for "c:\work\a.java".
          requestedPaths.add( file.getAbsolutePath().toLowerCase() );
          result.addStatus( file, FileStatus.NOT_CONTROLLED );
        }

        progress.checkCancel();
        progress.startWork( aRequestArray.length );
        // One one-level query on the parent of the batch's first file serves the whole batch; its
        // result is also cached under that parent path.
        String sParentDir = aRequestArray[ 0 ].getParent();
        List<IExtendedItem> items = getExtendedItems( sParentDir, TFSRecursionType.OneLevel );
        for( IExtendedItem item : items ) {
          String sLocalPath = item.getLocalPath();
          // An item without a local path cannot be matched to a requested file.
          if( sLocalPath == null ) {
            Logger.getLogger().info( "No local path available for item " + item.getSourceServerItem() );
            continue;
          }
          File file = new File( sLocalPath );
          String sPath = file.getAbsolutePath().toLowerCase();
          if( requestedPaths.contains( sPath ) ) {
            boolean bIsEdit = item.getChangeType() == TFSChangeType.Edit;
            boolean bModified = false;
            // Only files with a pending edit are hashed. A pending edit whose content still equals
            // the hash stored with the change counts as controlled but unmodified.
            if( bIsEdit ) {
              bModified = isModifiedFileHash( sLocalPath );
            }
            String sRevision = String.valueOf( item.getLocalVersion() );
            // Replaces the earlier NOT_CONTROLLED entry for the same file.
            result.addStatus( file, new FullFileStatus( true, bModified, sRevision ) );
          }
        }
        progress.finishWork();
      }
    } finally {
      progress.done();
    }
    return result;
  }

  /*
   * @see com.ellelia.xtest.scontrol.AbstractSourceControl#doGetBranchName(java.io.File)
   */
  @Override
  protected String doGetBranchName( File file ) throws SourceControlException {
    String sLocalPath = file.getAbsolutePath();
    List<IExtendedItem> items = getExtendedItems( sLocalPath, TFSRecursionType.None );
    // Uncontrolled files report an empty branch name instead of an error.
    if( UCollection.isEmpty( items ) ) {
      return "";
    }

    IExtendedItem item = items.get( 0 );
    String serverPath = item.getSourceServerItem();
    IVersionControlClient client = _collection.getVersionControlClient();

    // The folder flag tells the branch cache whether the server path names a folder or a file.
    IBranchObject branch = _branchesCache.getBranch( client, serverPath, item.getItemType() == TFSItemType.Folder );
    if( branch != null ) {
      return branch.getName();
    }
    // An item that belongs to no known branch also yields an empty name.
    return "";
  }

  /*
   * @see com.ellelia.xtest.scontrol.AbstractSourceControl#doCompareWithBranch(java.io.File,java.lang.String)
   */
  @Override
  protected List<Change> doCompareWithBranch( File dir, String sTargetBranch, IProgressMonitor monitor )
    throws SourceControlException, InterruptedException {
    if( !isServerPath( sTargetBranch ) ) {
      // The target must be a server path beginning with '$'; a local path is rejected before any
      // server call.
      throw new ExplainedSourceControlException( "Target branch must be specified as absolute path e.g $/project/branches/v10.0" );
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
      // The target path is derived from the branch relationship between the source directory and
      // the requested branch; null means no such relationship was found.
      String targetPath = TFSCompareBranchUtil.getUrlForBranch( client, sourcePath, sTargetBranch );
      Logger.getLogger().debug( "TFS.compareWithBranch source: " + sourcePath );
      Logger.getLogger().debug( "TFS.compareWithBranch target: " + targetPath );
      if( targetPath == null ) {
        throw new ExplainedSourceControlException( "Cannot determine target url for source path: " + sourcePath );
      }

      List<IItem> targetItems = getItems( targetPath, TFSRecursionType.Full );
      // Every target file at the latest version, keyed by its path relative to the target root, so
      // that source changes can be looked up by the same relative path.
      Map<String,IItem> targetMap = getItemsByRelPath( targetPath, targetItems );
      progress.worked( 1 );
      progress.checkCancel();

      // Returns the changesets in the source tree that the server considers not yet merged into
      // the target.
      List<IChangeset> changesets = client.getMergeCandidates( sourcePath, targetPath, TFSRecursionType.Full );
      Map<String,Change> changedItems = new HashMap<String,Change>();
      progress.worked( 1 );
      progress.checkCancel();
      for( IChangeset changeset : changesets ) {
        String sRevision = String.valueOf( changeset.getChangesetId() );
        for( IChange tfsChange : changeset.getChanges() ) {
          IItem item = tfsChange.getItem();
          String itemPath = item.getServerItem();
          // Only strict descendants of the source path count. With source "$/p/main" and item
          // "$/p/main/src/A.java", the relative path is "src/A.java".
          if( itemPath.startsWith( sourcePath ) && itemPath.length() > sourcePath.length() ) {
            // path is inside source branch
            String relPath = itemPath.substring( sourcePath.length() + 1 );
            File file = new File( dir, relPath );
            TFSChangeType changeType = tfsChange.getChangeType();
            Change change = null;
            // A pending addition has no counterpart in the target, so the old-side path and
            // revision are null.
            if( changeType == TFSChangeType.Add ) {
              change = new Change( file, ChangeType.Added, null, null, new RepositoryPath( itemPath ), sRevision );
            } else if( changeType == TFSChangeType.Edit ) {
              // An edited file that exists in the target is reported as a version change, pairing
              // the target's path and changeset with the source's path and changeset.
              IItem targetItem = targetMap.get( relPath );
              if( targetItem != null ) {
                String sChangesetId = String.valueOf( targetItem.getChangesetId() );
                String sServerItem = targetItem.getServerItem();
                change = new Change( file,
                                     ChangeType.Version,
                                     new RepositoryPath( sServerItem ),
                                     sChangesetId,
                                     new RepositoryPath( itemPath ),
                                     sRevision );
              } else {
                // An edit to a file that is missing in the target is kept only if an earlier
                // changeset in this loop already recorded it as added; otherwise it is dropped.
                // Changeset order therefore matters.
                Change prevChange = changedItems.get( itemPath );
                if( (prevChange != null) && (prevChange.getType() == ChangeType.Added) ) {
                  change = new Change( file, ChangeType.Added, null, null, new RepositoryPath( itemPath ), sRevision );
                }
              }
            }
            // Change types other than Add and Edit leave change null and add nothing.
            if( (change != null) ) {
              // A later changeset for the same server path replaces the earlier entry, so each
              // path appears once, with its last change.
              changedItems.put( itemPath, change );
            }
          }
        }
        progress.checkCancel();
      }

      // The list follows the iteration order of the HashMap, not changeset order.
      return new ArrayList<Change>( changedItems.values() );
    } finally {
      progress.done();
    }
  }

  /**
   * Synchronized and returns early once a collection exists, so parallel callers share one
   * authenticated connection; a failed attempt closes the collection and clears the field, so a
   * later call connects again.
   */
  private synchronized void connect() throws SourceControlException {
    if( _collection != null ) {
      return;
    }
    // The properties and credentials are cast to the TFS types, so this source control must be
    // created with TFS repository settings.
    TFSRepositoryProperties tfsProperties = (TFSRepositoryProperties)getProperties();
    TFSRepositoryCredentials tfsCredentials = (TFSRepositoryCredentials)getCredentials();
    String sUrl = tfsProperties.getURL();
    String sUser = tfsCredentials.getUser();
    String sPass = tfsCredentials.getPassword();

    PerformanceMeter meter = getMeter( "TFSSourceControl.connect" );
    meter.start();
    try {
      _collection = _factory.getTeamProjectCollection( sUrl, sUser, sPass );
      // If authentication throws, the field is already set, which lets the catch block close the
      // half-open collection.
      _collection.ensureAuthenticated();
      log( "connect", new String[] { sUrl, sUser }, Boolean.valueOf( true ) );
    } catch( Throwable e ) {
      Logger.getLogger().warn( e );
      if( _collection != null ) {
        _collection.close();
        _collection = null;
      }
      // Converts the cause so that known network or permission messages become unrecoverable,
      // explained errors.
      throw toSourceControlException( e );
    } finally {
      meter.stop();
    }
  }

  private synchronized void disconnect() {
    log( "disconnect" );
    // Safe to call repeatedly; with no collection it only logs.
    if( _collection != null ) {
      _collection.close();
      _collection = null;
    }
  }

  /**
   * A null result means no workspace maps the path. Callers treat that as not controlled, or as
   * nothing to do.
   */
  private IWorkspace getWorkspace( String sLocalPath ) throws SourceControlException {
    connect();
    PerformanceMeter meter = getMeter( "TFSSourceControl.getWorkspace" );
    meter.start();
    try {
      IVersionControlClient client = _collection.getVersionControlClient();
      return client.getWorkspace( sLocalPath );
    } catch( Throwable e ) {
      Logger.getLogger().warn( e );
      throw toSourceControlException( e );
    } finally {
      meter.stop();
    }
  }

  private List<IItem> getItems( String sPath ) throws SourceControlException {
    // With no recursion, only the item at the path itself is returned.
    return getItems( sPath, TFSRecursionType.None );
  }

  private List<IItem> getItems( String sPath, TFSRecursionType recursionType ) throws SourceControlException {
    connect();
    PerformanceMeter meter = getMeter( "TFSSourceControl.getItems" );
    meter.start();
    try {
      IVersionControlClient client = _collection.getVersionControlClient();
      // Always queries the latest version, so deleted-then-restored history is not seen here.
      return client.getItems( sPath, TFSVersionSpec.LATEST, recursionType );
    } catch( Throwable e ) {
      Logger.getLogger().warn( e );
      throw toSourceControlException( e );
    } finally {
      meter.stop();
    }
  }

  private List<IExtendedItem> getExtendedItems( String sLocalPath, TFSRecursionType recursion )
    throws SourceControlException {
    List<IExtendedItem> result = null;
    // Full-recursion queries never read the cache, because only single files and one-level
    // listings are ever stored.
    if( _bEnableCacheRead && (recursion != TFSRecursionType.Full) ) {
      result = (List<IExtendedItem>)_itemsCache.getFromCache( sLocalPath );
    }

    if( result != null ) {
      return result;
    }

    IWorkspace workspace = getWorkspace( sLocalPath );
    if( workspace == null ) {
      // The empty result is returned without being cached, so the next call asks again.
      Logger.getLogger().info( "Cannot obtain workspace for local path " + sLocalPath );
      return Collections.emptyList();
    }

    PerformanceMeter meter = getMeter( "TFSSourceControl.getExtendedItems" );
    meter.start();
    try {
      TFSItemSpec[] querySpec = { new TFSItemSpec( sLocalPath, recursion ) };
      IExtendedItem[] aItems = workspace.getExtendedItems( querySpec, TFSDeletedState.NonDeleted, TFSItemType.Any );
      // A null array from the workspace is treated the same as no items.
      if( aItems == null ) {
        aItems = new IExtendedItem[ 0 ];
      }
      result = new ArrayList<IExtendedItem>( aItems.length );
      for( IExtendedItem item : aItems ) {
        // Callers that test isEmpty therefore treat such items as not controlled.
        if( item.getLatestVersion() <= 0 ) {
          // skip items without a server version
          continue;
        }
        result.add( item );
      }
    } catch( Throwable e ) {
      Logger.getLogger().warn( e );
      throw toSourceControlException( e );
    } finally {
      meter.stop();
    }

    if( _bEnableCacheWrite ) {
      for( IExtendedItem item : result ) {
        if( item.getItemType() == TFSItemType.File ) {
          // Each file is cached under its own local path as a one-element list, so a later
          // single-file query for it is served from the cache.
          _itemsCache.addToCache( item.getLocalPath(), Arrays.asList( item ) );
        }
      }
      // For a one-level query on "C:\w" holding files a and b, three entries are written: "C:\w",
      // "C:\w\a" and "C:\w\b".
      if( recursion == TFSRecursionType.OneLevel ) {
        _itemsCache.addToCache( sLocalPath, result );
      }
      return result;
    }
    return result;
  }

  private boolean isModifiedFileHash( String sLocalPath ) throws SourceControlException {
    // The flag false gives a one-level lookup; only the first pending change is compared.
    IPendingChange[] changes = getPendingChanges( sLocalPath, false );
    if( changes.length > 0 ) {
      byte[] hashValue = changes[ 0 ].getHashValue();
      byte[] currentHash = FileUtil.calculateChecksum( new File( sLocalPath ) );
      // Any difference between the stored hash and the checksum of the current file marks it
      // modified; with no pending change, the file counts as unmodified.
      return !Arrays.equals( hashValue, currentHash );
    }
    return false;
  }

  /**
   * Package-private, so other classes in this package can query history over the shared
   * connection; the null bounds are passed unchanged to the client.
   */
  List<IChangeset> queryHistory( String sPath, TFSRecursionType recursion ) throws SourceControlException {
    return queryHistory( sPath, recursion, null, null );
  }

  List<IChangeset> queryHistory( String sPath, TFSRecursionType recursion, TFSVersionSpec fromVersion,
    TFSVersionSpec toVersion ) throws SourceControlException {
    connect();
    PerformanceMeter meter = getMeter( "TFSSourceControl.queryHistory" );
    meter.start();
    try {
      IVersionControlClient client = _collection.getVersionControlClient();
      return client.queryHistory( sPath, recursion, fromVersion, toVersion );
    } catch( Throwable e ) {
      Logger.getLogger().warn( e );
      throw toSourceControlException( e );
    } finally {
      meter.stop();
    }
  }

  /**
   * Finds the branch item for the path at the given changeset number, wrapped as a version spec.
   */
  IItem getBranchFromItem( String sPath, int version ) throws SourceControlException {
    connect();
    PerformanceMeter meter = getMeter( "TFSSourceControl.getBranchFromItem" );
    meter.start();
    try {
      IVersionControlClient client = _collection.getVersionControlClient();
      return client.getBranchFromItem( sPath, new TFSVersionSpec( version ) );
    } catch( Throwable e ) {
      Logger.getLogger().warn( e );
      throw toSourceControlException( e );
    } finally {
      meter.stop();
    }
  }

  private void pendEdit( String sLocalPath ) throws SourceControlException {
    IWorkspace workspace = getWorkspace( sLocalPath );
    // With no workspace, nothing is pended and no error is raised; the caller continues as if the
    // edit succeeded.
    if( workspace == null ) {
      Logger.getLogger().info( "Cannot obtain workspace to edit path " + sLocalPath );
      return;
    }

    PerformanceMeter meter = getMeter( "TFSSourceControl.pendEdit" );
    meter.start();
    try {
      workspace.pendEdit( sLocalPath );
    } catch( Throwable e ) {
      Logger.getLogger().warn( e );
      throw toSourceControlException( e );
    } finally {
      meter.stop();
    }
  }

  private void pendAdd( String sLocalPath, boolean bRecursive ) throws SourceControlException {
    IWorkspace workspace = getWorkspace( sLocalPath );
    // The same silent return applies to adds, so the following checkin then finds no pending
    // changes and also returns.
    if( workspace == null ) {
      Logger.getLogger().info( "Cannot obtain workspace to add path " + sLocalPath );
      return;
    }

    PerformanceMeter meter = getMeter( "TFSSourceControl.pendAdd" );
    meter.start();
    try {
      workspace.pendAdd( sLocalPath, bRecursive );
    } catch( Throwable e ) {
      Logger.getLogger().warn( e );
      throw toSourceControlException( e );
    } finally {
      meter.stop();
    }
  }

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
    } catch( Throwable e ) {
      Logger.getLogger().warn( e );
      throw toSourceControlException( e );
    } finally {
      meter.stop();
    }
  }

  private void undoEdit( String sLocalPath ) throws SourceControlException {
    IWorkspace workspace = getWorkspace( sLocalPath );
    if( workspace == null ) {
      Logger.getLogger().info( "Cannot obtain workspace to unedit path " + sLocalPath );
      return;
    }

    PerformanceMeter meter = getMeter( "TFSSourceControl.undoEdit" );
    meter.start();
    try {
      // Undo is fully recursive, so it discards pending changes anywhere under the path.
      workspace.undo( sLocalPath, TFSRecursionType.Full );
    } catch( Throwable e ) {
      Logger.getLogger().warn( e );
      throw toSourceControlException( e );
    } finally {
      meter.stop();
    }
  }

  private void recursiveGet( String sLocalPath ) throws SourceControlException {
    IWorkspace workspace = getWorkspace( sLocalPath );
    if( workspace == null ) {
      Logger.getLogger().info( "Cannot obtain workspace to r-get path " + sLocalPath );
      return;
    }

    PerformanceMeter meter = getMeter( "TFSSourceControl.recursiveGet" );
    meter.start();
    try {
      TFSVersionSpec versionSpec = TFSVersionSpec.LATEST;
      // Requests the latest version for the whole subtree.
      TFSGetRequest request = new TFSGetRequest( sLocalPath, TFSRecursionType.Full, versionSpec );
      workspace.get( request );
    } catch( Throwable e ) {
      Logger.getLogger().warn( e );
      throw toSourceControlException( e );
    } finally {
      meter.stop();
    }
  }

  private void checkinImpl( String sLocalPath, String sComment, boolean bRecursive ) throws SourceControlException {
    IWorkspace workspace = getWorkspace( sLocalPath );
    if( workspace == null ) {
      Logger.getLogger().info( "Cannot obtain workspace to checkin path " + sLocalPath );
      return;
    }
    IPendingChange[] aChanges = getPendingChanges( sLocalPath, bRecursive );
    // No pending change means the checkin returns without contacting the server or clearing the
    // cache.
    if( aChanges.length == 0 ) {
      // nothing to checkin
      return;
    }

    PerformanceMeter meter = getMeter( "TFSSourceControl.checkIn" );
    meter.start();
    try {
      workspace.checkIn( aChanges, sComment );
    } catch( Throwable e ) {
      Logger.getLogger().warn( e );
      throw toSourceControlException( e );
    } finally {
      meter.stop();
      // The cache is cleared in finally, so even a failed checkin drops cached statuses that may
      // now be stale.
      _itemsCache.clear(); // status has changed
    }
  }

  private IPendingChange[] getPendingChanges( String sLocalPath, boolean bRecursive ) throws SourceControlException {
    IWorkspace workspace = getWorkspace( sLocalPath );
    if( workspace == null ) {
      Logger.getLogger().info( "Cannot obtain workspace to get pending changes for path " + sLocalPath );
      return new IPendingChange[ 0 ];
    }

    PerformanceMeter meter = getMeter( "TFSSourceControl.getPendingChanges" );
    meter.start();
    try {
      // Non-recursive means one level below the path, not only the path itself.
      TFSRecursionType recursionType = bRecursive ? TFSRecursionType.Full : TFSRecursionType.OneLevel;
      return workspace.getPendingChanges( sLocalPath, recursionType );
    } catch( Throwable e ) {
      Logger.getLogger().warn( e );
      throw toSourceControlException( e );
    } finally {
      meter.stop();
    }
  }

  private void downloadFile( String sRepositoryPath, TFSVersionSpec version, OutputStream out )
    throws SourceControlException {

    // A cache hit is written straight to the caller. If that write fails, the code falls through
    // and downloads the file again.
    byte[] content = _contentCache.getContent( sRepositoryPath, version.getRevision() );
    if( content != null ) {
      try {
        out.write( content );
        return;
      } catch( IOException e ) {
        Logger.getLogger().warn( e );
      }
    }

    connect();
    PerformanceMeter meter = getMeter( "TFSSourceControl.downloadFile" );
    meter.start();
    try {
      IVersionControlClient client = _collection.getVersionControlClient();
      // When the caller already passed a ByteArrayOutputStream, it is filled directly; otherwise
      // the bytes go to a buffer and are copied to the caller.
      ByteArrayOutputStream bout = (out instanceof ByteArrayOutputStream) ? (ByteArrayOutputStream)out : new ByteArrayOutputStream();
      client.downloadFile( sRepositoryPath, version, bout );

      content = bout.toByteArray();
      // setContent ignores non-positive revisions, so only numbered revisions end up cached.
      _contentCache.setContent( sRepositoryPath, version.getRevision(), content );
      if( bout != out ) {
        out.write( content );
      }
    } catch( Throwable e ) {
      Logger.getLogger().warn( e );
      throw toSourceControlException( e );
    } finally {
      meter.stop();
    }
  }

  private String getDiffContent( String sMixedPath, String sRevision ) throws SourceControlException {
    try {
      if( sRevision == null ) {
        // A null revision means the current content on disk.
        return readFile( sMixedPath );
      }

      String sServerPath = null;
      // A revision that cannot be parsed becomes 0 instead of throwing.
      int revision = UInteger.parseInt( sRevision, 0 );
      if( isServerPath( sMixedPath ) ) {
        sServerPath = sMixedPath;
      } else {
        List<IExtendedItem> items = getExtendedItems( sMixedPath, TFSRecursionType.None );
        if( items.isEmpty() ) {
          // A local path that is not controlled diffs as an empty string.
          return "";
        }
        IExtendedItem item = items.get( 0 );
        // An unchanged file whose local version equals the requested revision has the same content
        // as the server, so it is read from disk and no download is made.
        if( (item.getChangeType() == TFSChangeType.None) && (item.getLocalVersion() == revision) ) {
          return readFile( sMixedPath );
        }
        sServerPath = item.getSourceServerItem();
      }

      TFSVersionSpec spec = new TFSVersionSpec( revision );
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      downloadFile( sServerPath, spec, baos );
      // The bytes are decoded with the platform's default charset.
      return baos.toString();
    } catch( Throwable e ) {
      Logger.getLogger().warn( e );
      throw toSourceControlException( e );
    }
  }

  private static String readFile( String sLocalPath ) throws IOException {
    return FileUtil.readFile( new File( sLocalPath ) );
  }

  private static boolean isServerPath( String sPath ) {
    if( UString.isEmpty( sPath ) ) {
      return false;
    }

    // A server path is recognised only by a leading '$'; null or empty strings are never server
    // paths.
    if( sPath.charAt( 0 ) == '$' ) {
      return true;
    }
    return false;
  }

  private static PerformanceMeter getMeter( String sMeterId ) {
    return Profiler.getProfiler( PROFILER_ID ).getMeter( TFSSourceControl.class, sMeterId );
  }

  private SourceControlException toSourceControlException( Throwable thr ) {
    // Existing SourceControlExceptions pass through unchanged, then known messages are turned into
    // explained errors, and anything else keeps only its message text.
    if( thr instanceof SourceControlException ) {
      return (SourceControlException)thr;
    }

    ExplainedSourceControlException explained = toExplainedException( thr );
    if( explained != null ) {
      return explained;
    }
    return new SourceControlException( thr.getMessage() );
  }

  private ExplainedSourceControlException toExplainedException( Throwable thr ) {
    TFSRepositoryProperties tfsProperties = (TFSRepositoryProperties)getProperties();
    return toExplainedException( thr, tfsProperties.getURL() );
  }

  static ExplainedSourceControlException toExplainedException( Throwable thr, String sSeverUrl ) {
    // A blank message returns null, so the caller falls back to a plain SourceControlException.
    if( UString.isEmptyTrimmed( thr.getMessage() ) ) {
      return null;
    }
    String sMsg = thr.getMessage();
    String sMsgLower = sMsg.toLowerCase();
    // Matching is on lower-cased substrings. For example, "Connection refused: connect" matches
    // the connection branch.
    if( sMsgLower.contains( "access denied" ) ) {
      String sError = NLS.getFormatted( Messages.TFSSourceControl_CannotConnect, sSeverUrl, sMsg );
      return new UnrecoverableSourceControlException( sError );
    } else if( sMsgLower.contains( "no route to host" ) || sMsgLower.contains( "connection timed out" ) || sMsgLower.contains( "connection refused" ) || sMsgLower.contains( "collection is stopped" ) ) {
      String sError = NLS.getFormatted( Messages.TFSSourceControl_CannotConnect, sSeverUrl, sMsg );
      return new UnrecoverableSourceControlException( sError );
    } else if( sMsgLower.contains( "http status: 404" ) ) {
      // The not-found text takes the server URL but not the original message.
      String sError = NLS.getFormatted( Messages.TFSSourceControl_NotFound, sSeverUrl );
      return new UnrecoverableSourceControlException( sError );
    }
    return null;
  }

  private static String getOriginalPath( Revision rev, String sDefaultPath ) {
    if( rev == null ) {
      return sDefaultPath;
    }

    // Falls back to the given path when the history tree has no original path for the revision.
    String sOriginalPath = HistoryTree.getOriginalPath( rev );
    if( sOriginalPath == null ) {
      sOriginalPath = sDefaultPath;
    }
    return sOriginalPath;
  }

  private static Map<String,IItem> getItemsByRelPath( String rootPath, List<IItem> items ) {
    Map<String,IItem> result = new HashMap<String,IItem>();
    for( IItem item : items ) {
      // Only files are keyed, since only file edits are compared against the target.
      if( item.getItemType() != TFSItemType.File ) {
        continue;
      }
      String itemPath = item.getServerItem();
      if( !itemPath.startsWith( rootPath ) ) {
        continue;
      }
      // The root and its separator are stripped, so "$/p/rel/src/A.java" under "$/p/rel" is keyed
      // as "src/A.java".
      String relPath = itemPath.substring( rootPath.length() + 1 );
      result.put( relPath, item );
    }
    return result;
  }

  /**
   * A small map with first-in first-out eviction: reads do not refresh an entry, so the oldest
   * insertion leaves first.
   */
  private static class ContentCache {

    private final Map<String,byte[]> _map  = new HashMap<String,byte[]>();
    private final List<String>       _fifo = new ArrayList<String>();
    /**
     * The initial value is replaced by the constructor argument.
     */
    private int                      _maxSize = 5;

    public ContentCache( int maxSize ) {
      _maxSize = maxSize;
    }

    public synchronized byte[] getContent( String sServerPath, int revision ) {
      if( revision <= 0 ) {
        // don't cache HEAD
        return null;
      }
      String sKey = getKey( sServerPath, revision );
      return _map.get( sKey );
    }

    public synchronized void setContent( String sServerPath, int revision, byte[] content ) {
      if( revision <= 0 ) {
        // don't cache HEAD
        return;
      }
      String sKey = getKey( sServerPath, revision );
      // Storing a key that is already present keeps the old bytes and does not change the eviction
      // order.
      if( _map.containsKey( sKey ) ) {
        return;
      }

      // With a limit of 5, the sixth distinct entry evicts the first one inserted.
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
      // MessageFormat formats the number with the locale's grouping, for example
      // "$/p/a.txt-12,345". Both get and set build the key this way, so lookups still match.
      return MessageFormat.format( "{0}-{1}", sPath, revision );
    }
  }
}
