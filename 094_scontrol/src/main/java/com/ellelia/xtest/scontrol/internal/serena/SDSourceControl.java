/*
 * Implements the source control operations for one repository by choosing, per file, between two
 * command families. A workset for which `isStream` is true is served by `DMCommandBuilder`
 * commands such as add, commit, revert, update and status. Any other workset is served by
 * item-level commands: create, extract, return, cancel update, fetch, delete, query and workset
 * directory listing. Many methods accept a "mixed path": the string is first tried with
 * `SDPath.parse` as a repository path and otherwise treated as a local file. Item specs for local
 * files are resolved by `getLatestItemSpec` from the parent directory listing and the local
 * metadata. Methods that change the repository reset the static `SDWorksetDirsCache` so that later
 * listings show the change.
 */
package com.ellelia.xtest.scontrol.internal.serena;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.scontrol.AbstractSourceControl;
import com.ellelia.xtest.scontrol.AnnotateCalculator;
import com.ellelia.xtest.scontrol.FileStatus;
import com.ellelia.xtest.scontrol.FullFileStatus;
import com.ellelia.xtest.scontrol.GroupedFileArrayIterator;
import com.ellelia.xtest.scontrol.ProgressWrapper;
import com.ellelia.xtest.scontrol.api.Difference;
import com.ellelia.xtest.scontrol.api.FileAnnotations;
import com.ellelia.xtest.scontrol.api.FilesStatuses;
import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.serena.cmd.AbstractSDQuery.QueryItem;
import com.ellelia.xtest.scontrol.internal.serena.cmd.SDCancelItemUpdate;
import com.ellelia.xtest.scontrol.internal.serena.cmd.SDCheckConnection;
import com.ellelia.xtest.scontrol.internal.serena.cmd.SDCreateItem;
import com.ellelia.xtest.scontrol.internal.serena.cmd.SDCreateWorksetDir;
import com.ellelia.xtest.scontrol.internal.serena.cmd.SDDeleteItem;
import com.ellelia.xtest.scontrol.internal.serena.cmd.SDDiff;
import com.ellelia.xtest.scontrol.internal.serena.cmd.SDExtractItem;
import com.ellelia.xtest.scontrol.internal.serena.cmd.SDFetchItem;
import com.ellelia.xtest.scontrol.internal.serena.cmd.SDListWorksetDirs;
import com.ellelia.xtest.scontrol.internal.serena.cmd.SDListWorksetDirs.WSDir;
import com.ellelia.xtest.scontrol.internal.serena.cmd.SDListWorksetDirs.WSItem;
import com.ellelia.xtest.scontrol.internal.serena.cmd.SDMultiCommand;
import com.ellelia.xtest.scontrol.internal.serena.cmd.SDQueryItem;
import com.ellelia.xtest.scontrol.internal.serena.cmd.SDQueryItem.FileInfo;
import com.ellelia.xtest.scontrol.internal.serena.cmd.SDReturnItem;
import com.ellelia.xtest.scontrol.internal.serena.cmd.dm.DMCommandBuilder;
import com.ellelia.xtest.scontrol.internal.serena.cmd.dm.DMStatus;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Declares no fields of its own; the repository description and preferences come from the
 * superclass, and listing and fetch results are kept in caches reached through static calls on the
 * command and cache classes.
 */
public class SDSourceControl extends AbstractSourceControl {

  public SDSourceControl( RepositoryDescription description, IScmPreferences prefs ) {
    super( description, prefs );
  }

  @Override
  public void resetCache() {
    super.resetCache();
    SDWorksetCache.resetCaches();
    SDWorksetDirsCache.resetCaches();
    SDFetchItem.resetCaches();
    SDQueryItem.DirUIDCache.resetCache();
    SDRepositoryRecognizer.resetCache();
  }

  @Override
  protected void doCheckConnection() throws SourceControlException {
    SDCheckConnection cmd = new SDCheckConnection( getRepositoryDescription(), _preferences );
    cmd.checkConnection();
  }

  @Override
  protected void doAdd( String sLocalPath, String sComment ) throws SourceControlException {
    File file = new File( sLocalPath );
    if( file.isDirectory() ) {
      addDir( file, sComment, false );
    }
     else {
      RepositoryDescription desc = getRepositoryDescription();
      SDWorkset wsInfo = SDUtil.getWSInfo( desc, getPreferences(), file );
      // When this reports false, the add stops with an exception, and the file itself is neither
      // added nor created as an item.
      if( !SourceControlUtil.ensureParentIsControlled( this, file, sComment ) ) {
        throw new SourceControlException( "Cannot add: "+ sLocalPath + ". Cannot add parent directories." ); //$NON-NLS-1$ //$NON-NLS-2$
      }
      if( wsInfo.isStream( this ) ) {
        DMCommandBuilder.getAddCommand( this, sLocalPath ).executeCommand();
        DMCommandBuilder.getCommitCommand( this, sLocalPath, sComment ).executeCommand();
      }
       else {
        SDCreateItem createItemCmd = new SDCreateItem( this, wsInfo, null, null, file, sComment );
        SDItemSpec spec = createItemCmd.createItem();
        log( "add", sLocalPath, spec.toString() ); //$NON-NLS-1$
      }
      // Resetting here makes the next directory listing include the new item, which
      // `doIsControlled` and `doGetStatus` depend on.
      SDWorksetDirsCache.resetCaches();
    }
  }

  @Override
  protected void doAddDir( String sLocalPath, String sComment, boolean bRecursive ) throws SourceControlException {
    log( "addDir", sLocalPath ); //$NON-NLS-1$
    File dir = new File( sLocalPath );
    RepositoryDescription desc = getRepositoryDescription();
    SDWorkset wsInfo = SDUtil.getWSInfo( desc, getPreferences(), dir );
    if( wsInfo.isStream( this ) ) {
      DMCommandBuilder.getAddCommand( this, sLocalPath, bRecursive ).executeCommand();
      DMCommandBuilder.getCommitCommand( this, sLocalPath, sComment, bRecursive ).executeCommand();
    }
     else {
      SDCreateWorksetDir createDirCmd = new SDCreateWorksetDir( this, wsInfo, dir );
      createDirCmd.executeCommand();
      if( bRecursive ) {
        // `File.list` returns null when the path is not a readable directory; the loop condition
        // below treats that as having no children.
        String[] asChildren = dir.list();
        for( int i = 0; ((asChildren != null) && (i < asChildren.length)); i++ ) {
          File child = new File( dir, asChildren[i] );
          if( child.isFile() ) {
            SDCreateItem createItemCmd = new SDCreateItem( this, wsInfo, null, null, child, sComment );
            createItemCmd.createItem();
          }
           else {
            addDir( child, sComment, bRecursive );
          }
        }
      }
    }
    // Runs for both workset kinds, so listings taken after the add reflect the new directory.
    SDWorksetDirsCache.resetCaches();
  }

  @Override
  protected void doCheckin( String sLocalPath, String sComment ) throws SourceControlException {
    log( "checkin", new String[]{ sLocalPath, sComment } ); //$NON-NLS-1$
    File file = new File( sLocalPath );
    SDWorkset wsInfo = SDUtil.getWSInfo( getRepositoryDescription(), getPreferences(), file );
    if( wsInfo.isStream( this ) ) {
      DMCommandBuilder.getCommitCommand( this, sLocalPath, sComment ).executeCommand();
    }
     else {
      SDItemSpec itemSpec = getLatestItemSpec( sLocalPath, false );
      SDReturnItem returnCmd = new SDReturnItem( this, wsInfo, itemSpec, sComment );
      returnCmd.executeCommand();
    }
    // Both the listing cache and the fetch cache are cleared, because after a check-in the
    // extracted entry and the content of the latest revision differ from what was cached.
    SDWorksetDirsCache.resetCaches();
    SDFetchItem.resetCaches();
  }

  @Override
  protected void doRevert( String sLocalFile ) throws SourceControlException {
    RepositoryDescription desc = getRepositoryDescription();
    File file = new File( sLocalFile );
    SDWorkset wsInfo = SDUtil.getWSInfo( desc, getPreferences(), file );
    if( wsInfo.isStream( this ) ) {
      DMCommandBuilder.getRevertCommand( this, sLocalFile ).executeCommand();
    }
     else {
      SDItemSpec itemSpec = getLatestItemSpec( file.getAbsolutePath(), false );
      cancelCheckout( wsInfo, file );
      SDFetchItem fetchItem = new SDFetchItem( this, wsInfo, itemSpec, file, true );
      fetchItem.executeCommand();
    }
    SDWorksetDirsCache.resetCaches();
  }

  @Override
  protected boolean doIsEditable( String sLocalPath ) throws SourceControlException {
    File file = new File( sLocalPath );
    if( file.isDirectory() ) {
      return true;
    }
    RepositoryDescription desc = getRepositoryDescription();
    SDWorkset wsInfo = SDUtil.getWSInfo( desc, getPreferences(), file );
    if( wsInfo.isStream( this ) ) {
      return true;
    }
    boolean bExtracted = false;
    SDMetaInfo info = WorkAreaConfigParser.getMetadata( new File( sLocalPath ) );
    if( info != null ) {
      bExtracted = info.isExtracted();
    }
     else {
      WSDir dir = getDir( file, false );
      bExtracted = (dir != null) && (dir.getExtractedItem( file.getName() ) != null);
    }
    log( "isEditable", sLocalPath, bExtracted ); //$NON-NLS-1$
    return bExtracted;
  }

  @Override
  protected File[] doExcludeIgnored( File[] aLocalPaths, IProgressMonitor progress )
    throws SourceControlException,
      InterruptedException {
    List<File> result = new ArrayList<File>();
    for( File file : aLocalPaths ) {
      if( !SDUtil.isMetadataFile( file.getAbsolutePath() ) ) {
        result.add( file );
      }
    }
    return result.toArray( new File[result.size()] );
  }

  @Override
  protected List<Difference> doDiff( String sLocalPath ) throws SourceControlException {
    File file = new File( sLocalPath );
    RepositoryDescription desc = getRepositoryDescription();
    SDWorkset wsInfo = SDUtil.getWSInfo( desc, getPreferences(), file );
    SDItemSpec itemSpec = getLatestItemSpec( sLocalPath, false );
    SDDiff diff = new SDDiff( this, wsInfo, itemSpec, file );
    List<Difference> diffs = diff.diff();
    log( "diff", sLocalPath, diffs ); //$NON-NLS-1$
    return diffs;
  }

  @Override
  protected List<Difference> doDiff( String sLocalPath, Revision revision ) throws SourceControlException {
    File file = new File( sLocalPath );
    RepositoryDescription desc = getRepositoryDescription();
    SDWorkset wsInfo = SDUtil.getWSInfo( desc, getPreferences(), file );
    SDItemSpec itemSpec = getLatestItemSpec( sLocalPath, false );
    itemSpec = getSpecForRevision( itemSpec, revision.getName() );
    SDDiff diff = new SDDiff( this, wsInfo, itemSpec, file );
    List<Difference> diffs = diff.diff();
    log( "diff", new Object[]{ sLocalPath, revision.getName() }, diffs ); //$NON-NLS-1$
    return diffs;
  }

  @Override
  protected List<Difference> doDiff( String sMixedPath, Revision rev1, Revision rev2 ) throws SourceControlException {
    if( rev2 == null ) {
      return doDiff( sMixedPath, rev1 );
    }
    RepositoryDescription desc = getRepositoryDescription();
    SDItemSpec itemSpec = null;
    File file = new File( sMixedPath );
    SDWorkset wsInfo = null;
    if( file.isFile() ) {
      wsInfo = SDUtil.getWSInfo( desc, getPreferences(), file );
      itemSpec = getLatestItemSpec( sMixedPath, false );
    }
     else {
      SDPath path = SDPath.parse( sMixedPath );
      if( path == null ) {
        throw new SourceControlException( "Cannot find item spec for path: " + sMixedPath ); //$NON-NLS-1$
      }
      wsInfo = SDWorkset.fromPath( path );
      itemSpec = path.getItemSpec();
    }
    SDItemSpec spec1 = getSpecForRevision( itemSpec, rev1.getName() );
    SDItemSpec spec2 = getSpecForRevision( itemSpec, rev2.getName() );
    SDDiff diff = new SDDiff( this, wsInfo, spec1, spec2 );
    List<Difference> diffs = diff.diff();
    log( "diff", new Object[]{ sMixedPath, rev1.getName(), rev2.getName() }, diffs ); //$NON-NLS-1$
    return diffs;
  }

  @Override
  protected FileAnnotations doGetAnnotations( String sLocalPath ) throws SourceControlException {
    // A date of -1 is passed through to `AnnotateCalculator`, which receives it unchanged from the
    // two-argument overload.
    return doGetAnnotations( sLocalPath, -1 );
  }

  /**
   * Annotations are computed by `AnnotateCalculator` with this control as its back end. The full
   * annotation dump is logged only when verbose source control logging is enabled in the
   * preferences.
   */
  protected FileAnnotations doGetAnnotations( String sLocalPath, long date ) throws SourceControlException {
    File file = new File( sLocalPath );
    FileAnnotations annots = AnnotateCalculator.calculateAnnotations( this, file, date, false );
    log( "getAnnotations", new Object[]{ sLocalPath, new Date( date ) }, annots.getLineCount() ); //$NON-NLS-1$
    if( SourceControlUtil.isSControlVerboseLogEnabled( getPreferences() ) ) {
      Logger.getLogger().debug( annots.toString() );
    }
    return annots;
  }

  @Override
  protected HistoryTree doGetHistory( String sMixedPath ) throws SourceControlException {
    RepositoryDescription desc = getRepositoryDescription();
    File file = new File( sMixedPath );
    SDListWorksetDirs listCmd = null;
    SDPath path = SDPath.parse( sMixedPath );
    if( path != null ) {
      String sWorksetRelative = path.getRelativePath();
      String sParentRelative = new File( sWorksetRelative ).getParent();
      SDWorkset wsInfo = SDWorkset.fromPath( path );
      listCmd = new SDListWorksetDirs( desc, getPreferences(), wsInfo, sParentRelative, false );
    }
     else {
      SDWorkset wsInfo = SDUtil.getWSInfo( desc, getPreferences(), file );
      listCmd = new SDListWorksetDirs( desc, getPreferences(), wsInfo, file.getParentFile(), false );
    }
    WSDir dir = listCmd.getWSDir();
    List<WSItem> items = (dir == null) ? null : dir.getItems( file.getName() );
    // A null result means there is no listing or it has no entry for this name. An empty history is returned
    // instead of an error.
    if( items == null ) {
      Logger.getLogger().warn( "LWSD for " + sMixedPath + "not executed yet!" ); //$NON-NLS-1$//$NON-NLS-2$
      return new HistoryTree();
    }
    // Supplies the authors and creation dates that `createHistoryTree` attaches to each listed
    // revision.
    Map<String, FileInfo> queryInfos = query( sMixedPath );
    HistoryTree result = createHistoryTree( sMixedPath, items, queryInfos );
    log( "getHistory", sMixedPath, result.getCount() ); //$NON-NLS-1$
    return result;
  }

  @Override
  protected Map<String, HistoryTree> doGetHistory( String[] asPaths, IProgressMonitor progress )
    throws InterruptedException,
      SourceControlException {
    if( asPaths.length == 0 ) {
      return Collections.emptyMap();
    }
    if( SDPath.parse( asPaths[0] ) != null ) {
      return super.doGetHistory( asPaths, progress );
    }
    Map<String, HistoryTree> historyMap = new HashMap<String, HistoryTree>();
    File[] aFiles = SourceControlUtil.toFileArray( asPaths );
    ProgressWrapper progressWrapper = new ProgressWrapper( progress, this, 2, aFiles.length );
    try {
      GroupedFileArrayIterator fileGroupIterator = new GroupedFileArrayIterator( aFiles );
      while( fileGroupIterator.hasNext() ) {
        File[] aRequestArray = fileGroupIterator.next();
        try {
          getHistoryImpl( aRequestArray, historyMap, progressWrapper );
        }
         catch( SourceControlException sce ) {
          Logger.getLogger().warn( sce );
        }
      }
    }
     finally {
      // Runs in `finally` so the monitor is completed even when cancellation or an error leaves
      // the loop early.
      progressWrapper.done();
    }
    log( "getHistory(String[" + asPaths.length + "]): " + historyMap.size() ); //$NON-NLS-1$//$NON-NLS-2$
    return historyMap;
  }

  /**
   * Treats the parent of the first file as the directory of every file in the group and fetches
   * one listing and one item query for that directory. This turns per-file requests into two
   * commands per group. Files with no listed entries are skipped with a warning instead of failing
   * the group.
   */
  private void getHistoryImpl( File[] aRequestArray,
                               Map<String, HistoryTree> historyMap,
                               ProgressWrapper progressWrapper )
    throws InterruptedException,
      SourceControlException {
    if( aRequestArray.length == 0 ) {
      return;
    }
    progressWrapper.checkCancel();
    progressWrapper.startWork( aRequestArray.length );
    File runDir = aRequestArray[0].getParentFile();
    RepositoryDescription desc = getRepositoryDescription();
    SDWorkset wsInfo = SDWorksetCache.getInstance( desc, getPreferences() ).getWorkset( runDir.getAbsolutePath() );
    // A directory outside any known workset ends the group without adding entries to the map.
    if( wsInfo == null ) {
      Logger.getLogger().warn( "Not a workset dir: " + runDir ); //$NON-NLS-1$
      return;
    }
    SDListWorksetDirs listCmd = new SDListWorksetDirs( desc, getPreferences(), wsInfo, runDir, false );
    WSDir dir = listCmd.getWSDir();
    if( dir == null ) {
      Logger.getLogger().warn( "Cannot list not controlled directory: " + runDir.getAbsolutePath() ); //$NON-NLS-1$
      return;
    }
    // Queries every item under the run directory at once; `createQueryInfoMap` then keys the
    // results by spec string for lookup per file.
    SDQueryItem queryCmd = SDQueryItem.byParentDir( this, wsInfo, runDir, false );
    Collection<QueryItem> infos = queryCmd.queryInfo();
    Map<String, FileInfo> queryInfos = createQueryInfoMap( infos );
    for( File element : aRequestArray ) {
      String sFileName = element.getName();
      List<WSItem> items = dir.getItems( sFileName );
      if( items == null ) {
        Logger.getLogger().warn( "LWSD for " + element + " not executed yet!" ); //$NON-NLS-1$ //$NON-NLS-2$
        continue;
      }
      HistoryTree tree = createHistoryTree( element.getAbsolutePath(), items, queryInfos );
      if( tree != null ) {
        historyMap.put( element.getAbsolutePath(), tree );
      }
       else {
        Logger.getLogger().warn( "Cannot get history for file: " + element.getAbsolutePath() ); //$NON-NLS-1$
      }
    }
    progressWrapper.finishWork();
  }

  @Override
  protected String doGetRepositoryPath( String sLocalPath ) throws SourceControlException {
    File file = new File( sLocalPath );
    RepositoryDescription desc = getRepositoryDescription();
    SDWorkset wsInfo = SDUtil.getWSInfo( desc, getPreferences(), file );
    SDItemSpec itemSpec = null;
    if( file.isDirectory() ) {
      itemSpec = SDItemSpec.asDir( wsInfo.getProductId() );
    }
     else {
      itemSpec = getLatestItemSpec( sLocalPath, true );
    }
    String sWorksetPath = SDUtil.getWorksetRelativePath( desc, getPreferences(), file );
    SDPath path = new SDPath( itemSpec, wsInfo.getWorksetId(), sWorksetPath );
    String sRepositoryPath = path.toString();
    log( "getRepositoryPath", sLocalPath, sRepositoryPath ); //$NON-NLS-1$
    return sRepositoryPath;
  }

  @Override
  protected String doGetWorkingRevision( String sLocalPath ) throws SourceControlException {
    SDItemSpec itemSpec = getLatestItemSpec( sLocalPath, true );
    String sWorkingRevision = itemSpec.getRevision();
    log( "getWorkingRevision", sLocalPath, sWorkingRevision ); //$NON-NLS-1$
    return sWorkingRevision;
  }

  @Override
  protected boolean doIsControlled( String sMixedPath ) throws SourceControlException {
    boolean bResult = false;
    RepositoryDescription desc = getRepositoryDescription();
    try {
      SDPath path = SDPath.parse( sMixedPath );
      if( path != null ) {
        SDWorkset wsInfo = SDWorkset.fromPath( path );
        if( !path.isDir() ) {
          SDQueryItem qf = SDQueryItem.byWorksetRelativePath( this, wsInfo, path.getRelativePath() );
          bResult = !qf.queryInfo().isEmpty();
        }
         else {
          String sRootDir = SDWorksetCache.getInstance( desc, getPreferences() ).getWorksetDir( wsInfo.getWorksetSpec() );
          File localDir = new File( sRootDir, path.getRelativePath() );
          SDListWorksetDirs listDir = new SDListWorksetDirs( desc, getPreferences(), wsInfo, localDir, false );
          bResult = listDir.getWSDir() != null;
        }
      }
       else {
        File file = new File( sMixedPath );
        // Metadata files are never reported as controlled, matching `doExcludeIgnored`.
        if( SDUtil.isMetadataFile( file.getAbsolutePath() ) ) {
          bResult = false;
        }
         else {
          WSDir parentDir = getDir( file, false );
          // `getDir` lists the parent for a file but the directory itself for a directory, so a
          // directory is controlled when it has a listing of its own.
          if( !file.isDirectory() ) {
            bResult = (parentDir != null) && parentDir.hasChild( file.getName() );
          }
           else {
            bResult = (parentDir != null);
          }
        }
      }
    }
     catch( SourceControlException e ) {
      bResult = false;
    }
    log( "isControlled", sMixedPath, bResult ); //$NON-NLS-1$
    return bResult;
  }

  /**
   * Stream worksets ask the status command; an interruption is only logged and the result stays
   * false. In other worksets "modified" means the same as editable, that is, extracted.
   */
  protected boolean doIsModified( String sLocalPath ) throws SourceControlException {
    RepositoryDescription desc = getRepositoryDescription();
    File file = new File( sLocalPath );
    SDWorkset wsInfo = SDUtil.getWSInfo( desc, getPreferences(), file );
    boolean bModified = false;
    if( wsInfo.isStream( this ) ) {
      try {
        bModified = getStatus( new File[]{ file }, EmptyProgressMonitor.getInstance() ).isModified( file );
      }
       catch( InterruptedException e ) {
        Logger.getLogger().warn( e );
      }
    }
     else {
      bModified = doIsEditable( sLocalPath );
    }
    log( "isModified", sLocalPath, bModified ); //$NON-NLS-1$
    return bModified;
  }

  @Override
  protected FilesStatuses doGetStatus( File[] aFiles, IProgressMonitor monitor )
    throws SourceControlException,
      InterruptedException {
    FilesStatuses result = new FilesStatuses();
    if( aFiles.length == 0 ) {
      return result;
    }
    RepositoryDescription desc = getRepositoryDescription();
    ProgressWrapper progress = new ProgressWrapper( monitor, this, 6, aFiles.length );
    try {
      GroupedFileArrayIterator fileGroupIterator = new GroupedFileArrayIterator( aFiles );
      while( fileGroupIterator.hasNext() ) {
        File[] aRequestArray = fileGroupIterator.next();
        if( aRequestArray.length == 0 ) {
          continue;
        }
        progress.checkCancel();
        progress.startWork( aRequestArray.length );
        File runDir = aRequestArray[0].getParentFile();
        SDWorkset wsInfo = SDWorksetCache.getInstance( desc, getPreferences() ).getWorkset( runDir.getAbsolutePath() );
        // Checked per group rather than per file, so every file of such a group gets the same
        // status.
        if( (wsInfo == null) || SDUtil.isMetadataFile( runDir.getAbsolutePath() ) ) {
          for( File file : aRequestArray ) {
            result.addStatus( file, FileStatus.NOT_CONTROLLED );
          }
          continue;
        }
        else if( !wsInfo.isStream( this ) ) {
          SDListWorksetDirs listCmd = new SDListWorksetDirs( desc, getPreferences(), wsInfo, runDir, false );
          WSDir dir = null;
          // A listing failure is only logged; `dir` stays null and every file in the group is
          // reported as not controlled.
          try {
            dir = listCmd.getWSDir();
          }
           catch( SourceControlException e ) {
            Logger.getLogger().warn( "Not controlled directory: " + runDir.getAbsolutePath() ); //$NON-NLS-1$
          }
          for( File file : aRequestArray ) {
            if( (dir == null) || !dir.hasItem( file.getName() ) ) {
              result.addStatus( file, FileStatus.NOT_CONTROLLED );
            }
             else {
              boolean bModified = false;
              // Local metadata takes precedence over the listing when deciding whether the file is
              // extracted, and therefore modified.
              SDMetaInfo info = WorkAreaConfigParser.getMetadata( file );
              if( info != null ) {
                bModified = info.isExtracted();
              }
               else {
                bModified = dir.getExtractedItemIdx( file.getName() ) >= 0;
              }
              String sWorkingRevision = null;
              try {
                SDItemSpec spec = getLatestItemSpec( dir, file, true );
                sWorkingRevision = spec.getRevision();
              }
               catch( SourceControlException e ) {}
              result.addStatus( file, new FullFileStatus( true, bModified, sWorkingRevision ) );
            }
          }
        }
         else {
          DMStatus statusCommand = DMCommandBuilder.getStatusCommand( this, aRequestArray );
          FilesStatuses statuses = statusCommand.getStatuses();
          result.addAll( statuses );
        }
        progress.finishWork();
      }
    }
     finally {
      progress.done();
    }
    return result;
  }

  @Override
  protected String[] doListFiles( String sMixedPath, boolean bRecursive ) throws SourceControlException {
    RepositoryDescription desc = getRepositoryDescription();
    SDWorkset wsInfo = null;
    File dir = null;
    SDListWorksetDirs listCmd = null;
    SDPath path = SDPath.parse( sMixedPath );
    if( path != null ) {
      wsInfo = SDWorkset.fromPath( path );
      listCmd = new SDListWorksetDirs( desc, getPreferences(), wsInfo, path.getRelativePath(), bRecursive );
    }
     else {
      dir = new File( sMixedPath );
      wsInfo = SDUtil.getWSInfo( desc, getPreferences(), dir );
      listCmd = new SDListWorksetDirs( desc, getPreferences(), wsInfo, dir, bRecursive );
    }
    SDPath[] aPaths = listCmd.listFiles();
    String[] asPaths = new String[aPaths.length];
    for( int i = 0; i < asPaths.length; i++ ) {
      asPaths[i] = aPaths[i].toString();
    }
    log( "listFiles", sMixedPath, asPaths.length ); //$NON-NLS-1$
    return asPaths;
  }

  @Override
  protected void doRemove( String sLocalPath, String sComment ) throws SourceControlException {
    log( "remove", sLocalPath ); //$NON-NLS-1$
    File file = new File( sLocalPath );
    WSDir dir = getDir( file, false );
    RepositoryDescription desc = getRepositoryDescription();
    SDWorkset wsInfo = SDUtil.getWSInfo( desc, getPreferences(), file );
    if( wsInfo.isStream( this ) ) {
      DMCommandBuilder.getDelCommand( this, sLocalPath ).executeCommand();
      DMCommandBuilder.getCommitCommand( this, sLocalPath, sComment ).executeCommand();
    }
     else {
      SDMultiCommand deleteCmd = new SDMultiCommand( this );
      // Returns the extracted entry's spec after cancelling it. When nothing was extracted, the
      // first listed entry's spec is used instead.
      SDItemSpec spec = cancelCheckout( wsInfo, file );
      if( spec == null ) {
        List<WSItem> items = (dir == null) ? null : dir.getItems( file.getName() );
        if( (items != null) && (items.size() > 0) ) {
          WSItem item = items.get( 0 );
          spec = SDItemSpec.parse( item.getSpec() );
        }
      }
      if( spec != null ) {
        SDDeleteItem deleteItem = new SDDeleteItem( this, wsInfo, getSpecForRevision( spec, "*" ) ); //$NON-NLS-1$
        deleteCmd.addExecCommand( deleteItem );
      }
      // Executed even when no spec was found and no delete was queued.
      deleteCmd.executeCommand();
    }
    SDWorksetDirsCache.resetCaches();
    if( file.exists() && !file.delete() ) {
      Logger.getLogger().warn( "Cannot delete local file: " + sLocalPath );
    }
  }

  @Override
  protected void doSetEditable( String sLocalPath, String sComment ) throws SourceControlException {
    RepositoryDescription desc= getRepositoryDescription();
    File file = new File( sLocalPath );
    SDWorkset wsInfo = SDUtil.getWSInfo( desc, getPreferences(), file );
    if( wsInfo.isStream( this ) ) {
      return;
    }
    SDItemSpec itemSpec = getLatestItemSpec( sLocalPath, false );
    SDExtractItem cmd = new SDExtractItem( this, wsInfo, itemSpec, file );
    SDItemSpec spec = cmd.checkout();
    SDWorksetDirsCache.resetCaches();
    log( "setEditable", sLocalPath, spec ); //$NON-NLS-1$
  }

  @Override
  protected void doUpdate( String sLocalPath, boolean bOverwriteLocalModifications ) throws SourceControlException {
    doUpdate( sLocalPath, bOverwriteLocalModifications, null );
  }

  @Override
  protected void doUpdate( String sLocalPath, boolean bOverwriteLocalModifications, IProgressMonitor progress )
    throws SourceControlException {
    log( "update", sLocalPath, bOverwriteLocalModifications ); //$NON-NLS-1$
    File file = new File( sLocalPath );
    RepositoryDescription desc = getRepositoryDescription();
    SDWorkset wsInfo = SDUtil.getWSInfo( desc, getPreferences(), file );
    if( wsInfo.isStream( this ) ) {
      if( file.isFile() && bOverwriteLocalModifications ) {
        DMCommandBuilder.getRevertCommand( this, sLocalPath ).executeCommand();
      }
      DMCommandBuilder.getUpdateCommand( this, sLocalPath ).executeCommand();
      return;
    }
    Collection<QueryItem> info = null;
    ProgressWrapper progressWrapper = new ProgressWrapper( progress, this, 0, 100 );
    try {
      progressWrapper.startWork( 100 );
      if( file.isFile() ) {
        // The last argument is null when local changes may be overwritten and `Boolean.FALSE`
        // otherwise. Editable items that the query still returns are handled by the loop below.
        SDQueryItem queryItem = SDQueryItem.byFile( this,
                                                     wsInfo,
                                                     file,
                                                     true,
                                                     bOverwriteLocalModifications ? null : Boolean.FALSE );
        info = queryItem.queryInfo();
      }
       else {
        String sRelativePath = SDUtil.getWorksetRelativePath( desc, getPreferences(), file );
        SDQueryItem queryItems = SDQueryItem.byParentPath( this,
                                                            wsInfo,
                                                            sRelativePath,
                                                            true,
                                                            true,
                                                            bOverwriteLocalModifications ? null : Boolean.FALSE );
        info = queryItems.queryInfo();
      }
    }
     finally {
      progressWrapper.finishWork();
      progressWrapper.done();
    }
    // `info` is sized for the second phase's progress, with one unit for each queried entry.
    progressWrapper = new ProgressWrapper( progress, this, 5, info.size() );
    try {
      String sWorksetRoot = SDWorksetCache.getInstance( desc, getPreferences() ).getWorksetDir( wsInfo.getWorksetSpec() );
      SDMultiCommand updateCommand = new SDMultiCommand( this );
      for( Iterator<QueryItem> it = info.iterator(); it.hasNext(); ) {
        QueryItem item = it.next();
        // Only file entries are fetched; directory entries from the query are skipped.
        if( !(item instanceof SDQueryItem.FileInfo) ) {
          continue;
        }
        SDQueryItem.FileInfo fi = (SDQueryItem.FileInfo)item;
        // The target is the workset root directory, then the item's relative directory, joined
        // with `FILE_SEPARATOR` to the file name.
        File outputFile = new File( sWorksetRoot, fi.getRelativeDirectory() + IStringConstants.FILE_SEPARATOR
                                                   + fi.getFilename() );
        // Editable items are kept as they are unless overwriting was requested. In that case their
        // update is cancelled first, and the cancel is queued before the fetch so the fetch writes
        // over the released file.
        if( Boolean.TRUE.equals( fi.getEditable() ) ) {
          if( !bOverwriteLocalModifications ) {
            continue;
          }
          SDCancelItemUpdate cancelUpdate = new SDCancelItemUpdate( this, wsInfo, fi.getSpec() );
          updateCommand.addExecCommand( cancelUpdate );
        }
        SDFetchItem fetchCmd = new SDFetchItem( this, wsInfo, fi.getSpec(), outputFile, true );
        updateCommand.addExecCommand( fetchCmd );
      }
      updateCommand.executeCommand( progressWrapper );
      SDWorksetDirsCache.resetCaches();
    }
     finally {
      progressWrapper.done();
    }
  }

  @Override
  protected void doUpdateToStream( String sRepositoryPath, String sRevision, OutputStream out )
    throws SourceControlException {
    log( "updateToStream", sRepositoryPath, sRevision ); //$NON-NLS-1$
    SDPath path = SDPath.parse( sRepositoryPath );
    if( path == null ) {
      throw new SourceControlException( "Cannot parse repository path: " + sRepositoryPath ); //$NON-NLS-1$
    }
    SDWorkset workset = SDWorkset.fromPath( path );
    SDItemSpec itemSpec = path.getItemSpec();
    if( sRevision != null ) {
      itemSpec = getSpecForRevision( itemSpec, sRevision );
    }
    try {
      SDFetchItem fetchItem = new SDFetchItem( this, workset, itemSpec );
      byte[] content = fetchItem.fetch();
      out.write( content, 0, content.length );
    }
     catch( IOException e ) {
      throw new SourceControlException( e );
    }
  }

  @Override
  protected String doGetBranchName( File file ) throws SourceControlException {
    RepositoryDescription description = getRepositoryDescription();
    IScmPreferences preferences = getPreferences();
    SDWorksetCache cache = SDWorksetCache.getInstance( description, preferences );
    String sPath = file.getAbsolutePath();
    SDWorkset workset = cache.getWorkset( sPath );
    if( workset == null ) {
      Logger.getLogger().warn( "Cannot find workset for: " + sPath );
      return ""; //$NON-NLS-1$
    }
    return workset.getWorksetId();
  }

  /**
   * Keeps only the last name segment of each path's workset-relative part, so paths in different
   * directories with the same file name collapse to one entry. Unparseable paths are logged and
   * skipped.
   */
  protected Set<String> repositoryPathsToFileNames( String[] asControlledFiles ) {
    Set<String> result = new HashSet<String>();
    for( String asControlledFile : asControlledFiles ) {
      SDPath path = SDPath.parse( asControlledFile );
      if( path == null ) {
        Logger.getLogger().warn( "Invalid repository path: " + asControlledFile ); //$NON-NLS-1$
        continue;
      }
      String sFileName = path.getRelativePath();
      result.add( new File( sFileName ).getName() );
    }
    return result;
  }

  /**
   * A file is resolved to its parent directory, while the workset is still looked up from the
   * original file. The result is null when the listing command has no entry for that directory.
   */
  private WSDir getDir( File file, boolean bRecursive ) throws SourceControlException {
    File dir = file;
    if( !file.isDirectory() ) {
      dir = file.getParentFile();
    }
    RepositoryDescription desc = getRepositoryDescription();
    SDWorkset wsInfo = SDUtil.getWSInfo( desc, getPreferences(), file );
    SDListWorksetDirs listDir = new SDListWorksetDirs( desc, getPreferences(), wsInfo, dir, bRecursive );
    WSDir wsDir = listDir.getWSDir();
    return wsDir;
  }

  /**
   * Repository paths are queried by item id and local paths by file; the result is keyed the same
   * way as the batch history query.
   */
  private Map<String, FileInfo> query( String sMixedPath ) throws SourceControlException {
    RepositoryDescription desc = getRepositoryDescription();
    SDPath path = SDPath.parse( sMixedPath );
    SDQueryItem queryCmd = null;
    if( path != null ) {
      SDWorkset wsInfo = SDWorkset.fromPath( path );
      queryCmd = SDQueryItem.byId( this, wsInfo, path.getItemSpec(), false );
    }
     else {
      File file = new File( sMixedPath );
      SDWorkset wsInfo = SDUtil.getWSInfo( desc, getPreferences(), file );
      queryCmd = SDQueryItem.byFile( this, wsInfo, file );
    }
    Collection<QueryItem> infos = queryCmd.queryInfo();
    return createQueryInfoMap( infos );
  }

  /**
   * Keys by the spec's string form, the same string `WSItem.getSpec()` yields, so
   * `createHistoryTree` can look entries up directly. A later entry with an equal spec replaces an
   * earlier one.
   */
  private static Map<String, FileInfo> createQueryInfoMap( Collection<QueryItem> queryInfos ) {
    Map<String, FileInfo> fileInfoMap = new HashMap<String, FileInfo>();
    for( QueryItem queryInfo : queryInfos ) {
      if( !(queryInfo instanceof FileInfo) ) {
        continue; // do not handle directories
      }
      FileInfo fileInfo = (FileInfo)queryInfo;
      fileInfoMap.put( fileInfo.getSpec().toString(), fileInfo );
    }
    return fileInfoMap;
  }

  /**
   * For a repository path the spec inside the path is returned as is, and `bSkipExtracted` has no
   * effect.
   */
  private SDItemSpec getLatestItemSpec( String sPath, boolean bSkipExtracted ) throws SourceControlException {
    SDPath path = SDPath.parse( sPath );
    if( path != null ) {
      return path.getItemSpec();
    }
    File file = new File( sPath );
    WSDir dir = getDir( file, false );
    return getLatestItemSpec( dir, file, bSkipExtracted );
  }

  /**
   * Resolution order: a spec in local metadata wins unless it is extracted and extracted entries
   * must be skipped. In that case the search starts at that spec's position in the listing.
   * Otherwise the search starts at the listing's extracted index, or at 0 when there is none.
   */
  private static SDItemSpec getLatestItemSpec( WSDir dir, File file, boolean bSkipExtracted )
    throws SourceControlException {
    String sFileName = file.getName();
    List<WSItem> items = (dir == null) ? null : dir.getItems( sFileName );
    // Also covers a null listing, so `dir` is non-null from here on.
    if( items == null ) {
      throw new SourceControlException( "Cannot get spec for path: " + sFileName ); //$NON-NLS-1$
    }
    int extractedIndex = dir.getExtractedItemIdx( sFileName );
    SDMetaInfo info = WorkAreaConfigParser.getMetadata( file );
    if( info != null ) {
      SDItemSpec itemSpec = info.getSpec();
      if( itemSpec != null ) {
        if( !info.isExtracted() || !bSkipExtracted ) {
          return itemSpec;
        }
        // If the metadata spec is not listed, `getIndex` gives -1 and the search below starts at
        // the first entry.
        extractedIndex = getIndex( items, itemSpec );
      }
    }
    if( extractedIndex < 0 ) {
      extractedIndex = 0;
    }
    WSItem item = null;
    // Example: entries [A, B extracted, C] with B's index as the start give C; with [A, B
    // extracted] and the same start, no entry is found and the method throws.
    if( bSkipExtracted ) {
      // first item at or after the extracted one that is not extracted itself
      for( int i = extractedIndex; i < items.size(); i++ ) {
        WSItem tempSpec = items.get( i );
        if( !tempSpec.isExtracted() ) {
          item = tempSpec;
          break;
        }
      }
    }
     else if( extractedIndex < items.size() ) {
      item = items.get( extractedIndex );
    }
    if( item == null ) {
      throw new SourceControlException( "Cannot get spec for path: " + sFileName + IStringConstants.LINE_SEPARATOR
                                        + "Skip extracted=" + bSkipExtracted );
    }
    SDItemSpec itemSpec = SDItemSpec.parse( item.getSpec() );
    if( itemSpec == null ) {
      Logger.getLogger().warn( "Invalid item spec: " + item.getSpec() );
      throw new SourceControlException( "Cannot get spec for path: " + sFileName );
    }
    return itemSpec;
  }

  /**
   * Returns the original instance when the revision already matches. Otherwise it builds a new
   * spec that keeps product, item, variant and type and sets the given revision.
   */
  private static SDItemSpec getSpecForRevision( SDItemSpec originalSpec, String sRevision ) {
    SDItemSpec itemSpec = originalSpec;
    if( !sRevision.equals( itemSpec.getRevision() ) ) {
      itemSpec = new SDItemSpec( itemSpec.getProductId(), itemSpec.getItemId(), itemSpec.getVariant(), itemSpec
        .getItemType(), sRevision );
    }
    return itemSpec;
  }

  /**
   * Cancels only an extracted entry and returns its spec. It returns null when nothing is
   * extracted or the spec cannot be parsed. Caches are not reset here; the calling methods do that
   * afterwards.
   */
  private SDItemSpec cancelCheckout( SDWorkset wsInfo, File file ) throws SourceControlException {
    SDItemSpec result = null;
    String sFileName = file.getName();
    WSDir dir = getDir( file, false );
    WSItem extractedItem = (dir == null) ? null : dir.getExtractedItem( sFileName );
    if( extractedItem != null ) {
      result = SDItemSpec.parse( extractedItem.getSpec() );
      if( result != null ) {
        SDCancelItemUpdate cmd = new SDCancelItemUpdate( this, wsInfo, result );
        cmd.executeCommand();
        log( "cancelCheckout", file.getAbsolutePath(), result.toString( false ) ); //$NON-NLS-1$
      }
       else {
        Logger.getLogger().warn( "Invalid item spec: " + extractedItem.getSpec() ); //$NON-NLS-1$
      }
    }
    return result;
  }

  /**
   * Every listed entry contributes its last-update revision, with author and date overwritten from
   * the query entry that has the same spec string. Extracted entries are left out of the tree;
   * their date becomes a cutoff instead.
   */
  public static HistoryTree createHistoryTree( String sPath,
                                               List<WSItem> items,
                                               Map<String, FileInfo> queryInfosMap ) {
    List<Revision> revisions = new ArrayList<Revision>( items.size() );
    long extractedDate = -1;
    for( WSItem item : items ) {
      Revision revision = item.createLastUpdateRevision();
      if( revision != null ) {
        FileInfo fileInfo = queryInfosMap.get( item.getSpec() );
        if( fileInfo != null ) {
          revision.setAuthor( fileInfo.getOriginator() );
          revision.setDate( fileInfo.getCreateDate() );
        }
         else {
          Logger.getLogger().warn( "Cannot query file " + sPath ); //$NON-NLS-1$
        }
        // When several entries are extracted, the last one in list order sets the cutoff.
        if( item.isExtracted() ) {
          extractedDate = revision.getDate();
        }
         else {
          revisions.add( revision );
        }
      }
    }
    // Only revisions strictly older than a positive cutoff survive. For example, revisions dated
    // 100, 200 and 300 with an extraction dated 250 leave 100 and 200.
    if( extractedDate > 0 ) {
      List<Revision> working = new ArrayList<Revision>();
      for( Revision revision : revisions ) {
        if( revision.getDate() < extractedDate ) {
          working.add( revision );
        }
      }
      revisions = working;
    }
    return SDUtil.createHistoryTree( revisions );
  }

  /**
   * Compares string forms and returns the first match, or -1 when no entry has that spec.
   */
  private static int getIndex( List<WSItem> items, SDItemSpec spec ) {
    for( int i = 0; i < items.size(); i++ ) {
      String sSpec = items.get( i ).getSpec();
      if( sSpec.equals( spec.toString() ) ) {
        return i;
      }
    }
    return -1;
  }
}
