package com.ellelia.xtest.scontrol.internal.starteam;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.text.UString;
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
import com.ellelia.xtest.scontrol.internal.SCProfiler;
import com.ellelia.xtest.scontrol.internal.starteam.api.IEdit;
import com.ellelia.xtest.scontrol.internal.starteam.api.IEditList;
import com.ellelia.xtest.scontrol.internal.starteam.api.IElementsFactory;
import com.ellelia.xtest.scontrol.internal.starteam.api.IFile;
import com.ellelia.xtest.scontrol.internal.starteam.api.IFolder;
import com.ellelia.xtest.scontrol.internal.starteam.api.IItem;
import com.ellelia.xtest.scontrol.internal.starteam.api.IProject;
import com.ellelia.xtest.scontrol.internal.starteam.api.IServer;
import com.ellelia.xtest.scontrol.internal.starteam.api.IServerAdministration;
import com.ellelia.xtest.scontrol.internal.starteam.api.IStarTeamClientOptions;
import com.ellelia.xtest.scontrol.internal.starteam.api.IStarTeamDiff;
import com.ellelia.xtest.scontrol.internal.starteam.api.IUser;
import com.ellelia.xtest.scontrol.internal.starteam.api.IUserAccount;
import com.ellelia.xtest.scontrol.internal.starteam.api.IView;
import com.ellelia.xtest.scontrol.internal.starteam.api.STFileStatus;
import com.ellelia.xtest.scontrol.internal.starteam.api.StarTeamDiffException;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Source control implementation for StarTeam.
 */
public class STSourceControl
  extends AbstractSourceControl
  implements ISTSourceControl {
  
  public STSourceControl( final RepositoryDescription repos, final IScmPreferences prefs, final IElementsFactory elementsFactory ) {
    super( repos, prefs );
    _elementsFactory = elementsFactory;
  }

  @Override
  public void resetCache() {
    super.resetCache();
    SERVERS.clear();
    WorkingFoldersCache.resetCache();
  }
  
  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.scontrol.AbstractSourceControl#doCheckConnection()
   */
  @Override
  protected void doCheckConnection() throws SourceControlException {
    connect();
  }

  // Servers are shared by key, so an already opened server is reused instead of reconnecting.
  private synchronized void connect() throws SourceControlException {
    // The server is opened once per instance; later calls return at once, and the root folder is
    // resolved only on that first connect.
    if( _server == null ) {
      final PerformanceMeter meter = SCProfiler.getMeter( STSourceControl.class, "STSourceControl.connect" ); //$NON-NLS-1$
      meter.start();
      try {
        final STRepositoryProperties props = (STRepositoryProperties)getProperties();
        final STRepositoryCredentials creds = (STRepositoryCredentials)getCredentials();
        final String sServerKey = getServerKey( props, creds );
        _server = SERVERS.get( sServerKey );
        if( _server == null ) {
          _server = SDKUtils.getServer( props, creds, _elementsFactory );
          SERVERS.put( sServerKey, _server );
        }
        // The root folder is resolved only when a view is configured, so without a view every
        // lookup walks the repository path from the project.
        if( props.getView() != null ) {
          _rootFolder = getFolderByRepositoryPath( props.getReposPath() );
          if( _rootFolder != null ) {
            final String sWorkDir = props.getWorkingDir();
            // The configured working directory replaces the folder's local path, so working paths
            // under it map onto this root folder.
            if( UString.isNonEmpty( sWorkDir ) ) {
              _rootFolder.setAlternatePathFragment( sWorkDir );
            }
          }
        }
      } finally {
        meter.stop();
      }
    }
  }

  public void disconnect() {
    if( _server == null ) {
      return;
    }
    try {
      _server.disconnect();
      // The field is cleared only when disconnect succeeds; after a failure the next connect
      // reuses the same server instead of opening a new one. The closed server is dropped from
      // SERVERS, so a later connect opens a new one.
      SERVERS.values().remove( _server );
      _server = null;
    } catch( Exception ex ) {
      Logger.getLogger().warn( ex );
    }
  }

  /**
   * Check if given element is controlled under SCM system.
   * @param sPath file path - can be absolute 
   * (working path) or relative (repository path).
   * @return true or false
   * @throws SourceControlException on error
   */
  @Override
  protected boolean doIsControlled( final String sPath )
    throws SourceControlException 
  {
    boolean bControlled = false;
    final File ioFile = new File( sPath );

    connect();

    // An existing directory is only looked up as a folder and an existing file only as a file; a
    // path missing on disk is tried as both, which covers repository paths.
    if( ioFile.isDirectory() ) {
      bControlled = (getFolder( sPath ) != null);
    } else if( ioFile.isFile() ) {
      bControlled = (getFile( sPath ) != null);
    } else {
      bControlled = ((getFile( sPath ) != null) || (getFolder( sPath ) != null));
    }
    log( "isControlled", sPath, bControlled ); //$NON-NLS-1$
    return bControlled;
  }

  protected boolean isFolderControlled( final String sFolderPath ) 
  throws SourceControlException
  {
    connect();
    // element is folder
    if( getFolder( sFolderPath ) != null ) {
      return true;
    }
    return false;
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.scontrol.AbstractSourceControl#doGetStatus(java.io.File[], com.ellelia.xtest.common.api.progress.IProgressMonitor)
   */
  @Override
  protected FilesStatuses doGetStatus( final File[] aFiles, final IProgressMonitor progress ) 
    throws SourceControlException, InterruptedException 
  {
    final FilesStatuses result = new FilesStatuses();
    // Returns before connecting, so an empty request needs no server.
    if( aFiles.length == 0 ) {
      return result;
    }

    connect();
    
    // get file and progress information for working folders
    final ProgressWrapper progressWrapper = new ProgressWrapper( progress, this, 6, aFiles.length );
    try {
      // The iterator yields groups of files that share one parent folder, so each folder is listed
      // once per group and not once per file.
      for( final GroupedFileArrayIterator fileGroupIterator = new GroupedFileArrayIterator( aFiles ); fileGroupIterator.hasNext(); ) {
        final File[] aRequestArray = fileGroupIterator.next();
        // check for files in current folder
        if( aRequestArray.length == 0 ) {
          continue;
        }
        // Request files are kept in a set and removed when matched, so what remains after the loop
        // is exactly the files the folder did not contain.
        final Set<File> requestedFiles = new HashSet<File>( Arrays.asList( aRequestArray ) );
        progressWrapper.checkCancel();

        // all files in aRequestArray are in the same folder => use first file to locate parent folder
        progressWrapper.startWork( aRequestArray.length );
        final IFolder folder = getFolderByWorkingPath( aRequestArray[0].getParent() );
        // When the folder itself is not controlled, the whole group is skipped and its files get
        // no status at all, not even NOT_CONTROLLED.
        if( folder == null ) {
          continue;
        }
        // Get all folder files for aFiles. There is plenty of file in folder but we want to
        // get only files from files array. Array files has probably much less items.
        final List<IItem> files = new ArrayList<IItem>();
        // Lists only the direct items of the folder, not subfolders, because every file in the
        // group has this folder as its parent.
        listFolder( folder, files, folder.getFileTypeName(), false );

        // get status for each requested file
        for( Iterator<IItem> it = files.iterator(); it.hasNext(); ) {
          final IFile file = it.next().toFile();
          if( file == null ) {
            continue;
          }
          final File ioFile = new File( file.getFullName() );
          // A folder item is matched by its full local name; an item not in the request is
          // skipped, and an item already removed is not reported twice.
          if( !requestedFiles.remove( ioFile ) ) {
            continue;
          }
          try {
            file.updateStatus();
            final STFileStatus status = file.getStatus();
            final boolean bModified = (status == STFileStatus.FILE_MODIFIED);
            result.addStatus( ioFile, new FullFileStatus( true, bModified, file.getDotNotation() ) );
          } catch( final IOException ex ) {
            Logger.getLogger().warn( ex );
          }
        }

        // files that are still in requestedFiles were not found in the folder => they are not under source control
        for( Iterator<File> it = requestedFiles.iterator(); it.hasNext(); ) {
          result.addStatus( it.next(), FileStatus.NOT_CONTROLLED );
        }
        progressWrapper.finishWork();
      }
      return result;
    } finally {
      progressWrapper.done();
    }
  }

  /**
   * Check modification state of given element.
   * @param sPath file path - can be absolute 
   * (working path) or relative (repository path).
   * @return true or false
   * @throws SourceControlException on error
   */
  protected boolean doIsModified( final String sPath )
    throws SourceControlException
  {
    connect();

    boolean bModified = false;
    // get file
    final IFile file = getFile( sPath );
    // file is controlled
    if( file != null ) {
      try {
        file.updateStatus();
        final STFileStatus status = file.getStatus();
        bModified = (status == STFileStatus.FILE_MODIFIED);
      } catch( final IOException e ) {
        throw new SourceControlException( e );
      }
    }
    log( "isModified", sPath, bModified ); //$NON-NLS-1$
    return bModified;
  }

  /**
   * Returns files list from selected directory.
   * @param sDirPath working directory path.
   * @param bRecursive recursive flag.
   * @return files array
   * @throws SourceControlException on error
   */
  @Override
  protected String[] doListFiles( final String sDirPath, final boolean bRecursive )
    throws SourceControlException {
    connect();
    log( "listFiles", sDirPath ); //$NON-NLS-1$
    // get folder
    final IFolder folder = getFolder( sDirPath );
    // folder is controlled
    if( folder == null ) {
      throw new SourceControlException( "Cannot list " + sDirPath //$NON-NLS-1$
        + ". No such directory." ); //$NON-NLS-1$
    }
    final List<IItem> files = new ArrayList<IItem>();
    final List<String> fileNamesList = new ArrayList<String>();
    listFolder( folder, files, folder.getFileTypeName(), bRecursive );
    // Returns repository-style names such as "Proj/View/src/A.java", not working paths.
    for( Iterator< ? > it = files.iterator(); it.hasNext(); ) {
      final IFile file = ((IItem)it.next()).toFile();
      if( file == null ) {
        continue;
      }
      fileNamesList.add( createFileName( file, false ) );
    }
    return fileNamesList.toArray( new String[fileNamesList.size()] );
  }

  protected void listFolder( final IFolder folder, final List<IItem> out, final String sItemType,
    final boolean bRecursive )
  {
    // A null folder adds nothing, so recursion ends quietly on missing subfolders.
    if( folder == null ) {
      return;
    }
    final IItem[] aItems = folder.getItems( sItemType );
    out.addAll( Arrays.asList( aItems ) );
    if( bRecursive ) {
      final IFolder[] aSubFolders = folder.getSubFolders();
      // A null subfolder array stops recursion at this level, but the items already collected stay
      // in the list.
      if( aSubFolders == null ) {
        Logger.getLogger().warnTrace( "Got null subFolders!" ); //$NON-NLS-1$
        return;
      }
      for( IFolder aSubFolder : aSubFolders ) {
        listFolder( aSubFolder, out, sItemType, bRecursive );
      }
    }
  }

  /**
   * Get SCM repository path for specified file or directory.
   * @param sPath element for which the path will be returned.
   * @return repository path
   * @throws SourceControlException
   */
  @Override
  protected String doGetRepositoryPath( String sPath )
    throws SourceControlException 
  {
    connect();
    
    final File ioFile = new File( sPath );
    if( !ioFile.exists() ) {
      throw new SourceControlException( "Cannot get repository path. No such file or directory." ); //$NON-NLS-1$
    }

    IFolder folder = null;
    if( ioFile.isDirectory() ) {
      folder = getFolder( sPath );
    } else {
      folder = getFolder( ioFile.getParent() );
    }

    if( folder == null ) {
      throw new SourceControlException( "Cannot get repository path. File is not under source control." ); //$NON-NLS-1$
    }
    String sRepositoryPath = getRepositoryPath( folder );
    // Only a file gets its name appended; a directory returns its folder's repository path
    // unchanged.
    if( ioFile.isFile() ) {
      sRepositoryPath = sRepositoryPath + '/' + ioFile.getName();
    }
    log( "getRepositoryPath", sPath, sRepositoryPath ); //$NON-NLS-1$
    return sRepositoryPath;
  }

  @Override
  protected boolean doIsEditable( String sLocalPath ) throws SourceControlException {
    // Every path reports as editable; doSetEditable performs the checkout that the SDK needs
    // before a file can change.
    return true;
  }

  /**
   * Make element editable.
   * For SDK APIs element must be checked out.
   */
  @Override
  protected void doSetEditable( final String sPath, final String sComment )
    throws SourceControlException
  {
    connect();

    log( "checkout", sPath ); //$NON-NLS-1$
    // get file
    final IFile file = getFile( sPath );
    // file is controlled
    if( file != null ) {
      // get file status and checkout
      try {
        file.updateStatus();
        final STFileStatus status = file.getStatus();
        // check if file needs checkout
        if( (status != STFileStatus.FILE_CURRENT) && (status != STFileStatus.FILE_MODIFIED) ) {
          file.checkout();
        }
      } catch( final IOException e ) {
        throw new SourceControlException( e );
      }
    }
  }

  /**
   * Check in given file.
   */
  @Override
  protected void doCheckin( final String sPath, final String sComment )
    throws SourceControlException
  {
    connect();

    log( "checkin", sPath ); //$NON-NLS-1$
    // get file
    final IFile file = getFile( sPath );
    // file is controlled
    if( file != null ) {
      try {
        file.checkin( sComment );
        // The status is refreshed after the checkin so later status queries see the new revision.
        file.updateStatus();
      } catch( final IOException e ) {
        throw new SourceControlException( e );
      }
    }
  }

  /**
   * Update specified file to latest version.
   * @param sPath local directory
   * @throws SourceControlException
   */
  @Override
  protected void doUpdate( final String sPath, final boolean bOverwriteLocalModifications )
    throws SourceControlException
  {
    boolean bUpdated = false;

    connect();

    // The path is tried as a folder first, so a name that is both a folder and a file updates the
    // whole folder.
    final IFolder folder = getFolder( sPath );
    log( "update", sPath ); //$NON-NLS-1$
    // folder are controlled
    if( folder != null ) {
      updateFolder( folder, folder.getFileTypeName(), bOverwriteLocalModifications );
      bUpdated = true;
    } else {
      final IFile file = getFile( sPath );
      // file is controlled
      if( file != null ) {
        updateFile( file, bOverwriteLocalModifications );
        bUpdated = true;
      }
    }
    if( !bUpdated ) {
      Logger.getLogger().warn( "Cannot update. No such file or directory: " + sPath ); //$NON-NLS-1$
    }
  }

  @Override
  protected String doGetBranchName( File file ) throws SourceControlException {
    // For a file, the branch is taken from its parent folder; the view name serves as the branch,
    // and an uncontrolled path gives "".
    if( file.isFile() ) {
      file = file.getParentFile();
    }
    final String sPath = file.getAbsolutePath();
    final IFolder folder = getFolder( sPath );
    if( folder != null ) {
      final IView view = folder.getView();
      if( view != null ) {
        return view.getName();
      }
    }
    return ""; //$NON-NLS-1$
  }
  
  /**
   * Builds "project/view[/folder/...]". Folder names are inserted at a fixed offset while walking
   * up the tree, so the last one inserted, the highest, ends up first. For example, "P" and view
   * "V" with folders a/b give "P/V/a/b". The root folder's own name is never added, because the
   * loop stops when there is no parent.
   */
  private static String getRepositoryPath( IFolder folder ) {
    IView view = folder.getView();
    if( view == null ) {
      Logger.getLogger().warnTrace( "Cannot continue, got null view!" ); //$NON-NLS-1$
      return ""; //$NON-NLS-1$
    }
    final IProject project = view.getProject();
    if( project == null ) {
      Logger.getLogger().warnTrace( "Cannot continue, project is null" ); //$NON-NLS-1$
      return ""; //$NON-NLS-1$
    }
    final StringBuffer buffer = new StringBuffer();
    // add project name
    buffer.append( project.getName() );
    buffer.append( '/' );
    // add view name
    buffer.append( view.getName() );
    if( folder.getParentFolder() == null ) {
      return buffer.toString();
    }
    buffer.append( '/' );
    final int length = buffer.length();
    while( folder.getParentFolder() != null ) {
      buffer.insert( length, folder.getName() + '/' );
      folder = folder.getParentFolder();
    }
    String sPath = buffer.toString();
    // Removes the trailing '/' left after the last inserted "name/".
    if( sPath.charAt( sPath.length() - 1 ) == '/' ) {
      sPath = sPath.substring( 0, sPath.length() - 1 );
    }
    return sPath;
  }

  /**
   * Update from selected folder.
   */
  private void updateFolder(
    final IFolder folder,
    final String sItemType,
    final boolean bOverwriteLocalModifications )
  {
    if( folder == null ) {
      return;
    }
    final String sPath = folder.getPath();
    final File dir = new File( sPath );
    // make sure directory exist
    if( !dir.exists() ) {
      dir.mkdirs();
    }
    // service files
    final IItem[] aItems = folder.getItems( sItemType );
    if( aItems != null ) {
      for( IItem aItem : aItems ) {
        updateFile( aItem.toFile(), bOverwriteLocalModifications );
      }
    } else {
      Logger.getLogger().warnTrace( "Got null folder items!" ); //$NON-NLS-1$
    }
    // service folders - recurrence
    final IFolder[] aSubFolders = folder.getSubFolders();
    if( aSubFolders != null ) {
      for( IFolder aSubFolder : aSubFolders ) {
        updateFolder( aSubFolder, sItemType, bOverwriteLocalModifications );
      }
    } else {
      Logger.getLogger().warnTrace( "Got null folder subFolders!" ); //$NON-NLS-1$
    }
  }

  private static void updateFile( final IFile file, final boolean bOverwriteLocalModifications ) {
    if( file == null ) {
      return;
    }
    try {
      file.updateStatus();
      final STFileStatus status = file.getStatus();
      // check if file needs checkout
      if( (status != STFileStatus.FILE_CURRENT) &&
          ((status != STFileStatus.FILE_MODIFIED) || bOverwriteLocalModifications) )
      {
        file.checkout();
      }
    } catch( IOException e ) {
      Logger.getLogger().warn( e );
    }
  }

  /**
   * Update file to output stream.
   * @param sRepositoryPath element path
   * @param sRevision revision to write, latest if empty
   * @param out 
   * @throws SourceControlException if element doesn't exist
   */
  @Override
  protected void doUpdateToStream( final String sRepositoryPath, String sRevision, final OutputStream out )
    throws SourceControlException
  {
    // A null path writes nothing and skips connecting.
    if( sRepositoryPath == null ) {
      return;
    }
    connect();

    // get file
    final IFile file = getFile( sRepositoryPath );
    if( file == null ) {
      throw new SourceControlException( "Cannot update. No such file " + sRepositoryPath ); //$NON-NLS-1$
    }
    final IItem[] history = file.getHistory();
    // An empty history, or an unknown revision below, is logged and writes nothing to the stream
    // rather than throwing.
    if( history.length <= 0 ) {
      Logger.getLogger().warn( "updateToStream(" + sRepositoryPath + ',' //$NON-NLS-1$
       + sRevision + "): got file with empty history?" ); //$NON-NLS-1$
      return;
    }
    IFile fileToCheckOut = null;
    //rev specified
    if( !UString.isEmpty( sRevision ) ) {
      for( IItem element : history ) {
        if( sRevision.equals( element.getDotNotation() ) ) {
          fileToCheckOut = element.toFile();
          break;
        }
      }
      // fileToCheckOut == null => no such version exists - return error
      if( fileToCheckOut == null ) {
        Logger.getLogger().warn( "updateToStream(" + sRepositoryPath + ',' //$NON-NLS-1$
         + sRevision + "): no such version!!" ); //$NON-NLS-1$
        return;
      }
    }
    // no rev specified, get the latest rev file
    else {
      // History is ordered newest first, so index 0 is the latest revision.
      fileToCheckOut = history[0].toFile();
    }
    try {
      log( "updateToStream", new String[] { sRepositoryPath, sRevision } );
      fileToCheckOut.checkoutToStream( out );
    } catch( final IOException e ) {
      throw new SourceControlException( e );
    }
  }

  /**
   * Add element to source control (commit).
   * @param sPath working path of element add to add.
   * @throws SourceControlException on error
   */
  @Override
  protected void doAdd( String sPath, String sComment ) 
    throws SourceControlException 
  {
    log( "add", sPath );
    
    connect();
    
    File ioFile = new File( sPath );
    if( !ioFile.exists() ) {
      throw new SourceControlException( "Cannot add not existing element: " + sPath ); //$NON-NLS-1$
    }

    // Parent folders are added first, so the parent lookup below can find a folder.
    SourceControlUtil.ensureParentIsControlled( this, ioFile, sComment );
    
    IFolder parentFolder = getParentFolder( sPath );
    if( parentFolder == null ) {
      throw new SourceControlException( "Cannot add element " + sPath + _LS //$NON-NLS-1$
                                        + "Make sure that parent folder is under starteam source control." ); //$NON-NLS-1$
    }

    try {
      if( ioFile.isFile() ){
        addFileImpl( ioFile, parentFolder, sComment );
      } 
      else {
        // Directories go through addDir with recursion on, so their whole contents are added.
        addDir( ioFile, sComment, true );
      }
    } catch( SourceControlException e ) {
      throw new SourceControlException( e );
    }
  }

  /**
   * Add directory to source control (recursively).
   * @param sDirPath
   * @param sComment
   * @param bRecursive if all subfolders also exists then set it to false
   * @throws SourceControlException
   */
  @Override
  protected void doAddDir( String sDirPath, String sComment, boolean bRecursive )
    throws SourceControlException {
    log( "addDir", new Object[] { sDirPath, sComment, toBoolean( bRecursive ) } );

    connect();
    final File dir = new File( sDirPath );
    if( !dir.isDirectory() ) {
      throw new SourceControlException( "Cannot add not existing directory: " + sDirPath ); //$NON-NLS-1$
    }

    final IFolder parentFolder = getParentFolder( sDirPath );
    if( parentFolder == null ) {
      throw new SourceControlException( "Cannot add directory " + sDirPath + _LS //$NON-NLS-1$
        + "Make sure that parent folder is under starteam source control." ); //$NON-NLS-1$
    }
    // bSkipTopmost is false, so the directory itself is created under its parent before its
    // contents are added.
    addDirectoryRecursive( dir, parentFolder, sComment, bRecursive, false );
    // force update files and folders status
    folderChanged( parentFolder );
  }
  
  /**
   * Remove element from source control.
   * @param sLocalPath element path.
   * @param sComment remove message
   * @throws SourceControlException on error
   */
  @Override
  protected void doRemove( String sLocalPath, String sComment )
  throws SourceControlException
  {
    connect();
    log( "remove", sLocalPath ); //$NON-NLS-1$
    
    final File ioFile = new File( sLocalPath );

    // Delete both local and repository copy
    if( ioFile.isFile() ) {
      final IFile file = getFile( sLocalPath );
      if( file == null ) {
        Logger.getLogger().warn( "Cannot remove file: cannot find starteam file for path: " + sLocalPath ); //$NON-NLS-1$
        return;
      }
      try {
        // Sync info is removed before the item, because the item is deleted together with its
        // local copy.
        file.deleteSyncInfo( ioFile );
        file.removeAndDeleteLocal();
      } catch( IOException ex ) {
        Logger.getLogger().warn( ex );
      }
      // force update all files and folders
      if( file.getParentFolder() != null ) {
        folderChanged( file.getParentFolder() );
      }
    }
    else if( ioFile.isDirectory() ) {
      final IFolder folder = getFolder( sLocalPath );
      if( folder == null ) {
        Logger.getLogger().warn( "Cannot remove dir: cannot find starteam folder for path: " + sLocalPath ); //$NON-NLS-1$
        return;
      }
      
      // force update all files and folders status after remove operation
      folderChanged( folder );
      // Removing the top folder removes its view; for the root view, the whole project is removed
      // instead.
      if( folder.getParentFolder() == null ) {
        final IView view = folder.getView();
        if( view.isRoot() ) {
          final IProject project = view.getProject();
          if( project == null ) {
            Logger.getLogger().warnTrace( "Got null project!" );
          } else {
            project.remove();
          }
        } else {
          view.remove();
        }
      } else {
        folder.remove();
      }
      
      try {
        // The local directory is removed after the repository element.
        SourceControlUtil.rmdir( ioFile );
      } catch( IOException ex ) {
        Logger.getLogger().warn( ex );
      }
    } // else if
  }
  
  /**
   * Get working revision of the file.
   * @param sPath identifier of the element (file path or repository path).
   * @return working revision.
   * @throws SourceControlException on error
   */
  @Override
  protected String doGetWorkingRevision( final String sPath )
    throws SourceControlException
  {
    connect();

    final IFile file = getFile( sPath );
    // file is not controlled
    if( file == null ) {
      throw new SourceControlException( "Cannot get revision for path: " + sPath ); //$NON-NLS-1$
    }
    final String sWorkingRevision = file.getDotNotation();
    // getDotNotation failed
    if( sWorkingRevision == null ) {
      throw new SourceControlException( "Cannot get revision for file: " + sPath ); //$NON-NLS-1$
    } else {
      log( "getWorkingRevision", sPath, sWorkingRevision ); //$NON-NLS-1$
    }
    return sWorkingRevision;
  }

  /**
   * Get file history.
   */
  @Override
  protected HistoryTree doGetHistory( final String sPath )
    throws SourceControlException
  {
    connect();

    log( "getHistory", sPath ); //$NON-NLS-1$
    // get file
    final IFile file = getFile( sPath );
    // check if file is under source control
    if( file == null ) {
      throw new SourceControlException( "Cannot get history. File is not under source control: " + sPath ); //$NON-NLS-1$
    }

    // update file status
    try {
      file.updateStatus();
    } catch( IOException e ) {
      throw new SourceControlException( e );
    }
    final IItem[] aItems = file.getHistory();
    final HistoryTree tree = new HistoryTree();
    if( 0 < aItems.length ) {
      Revision prevRevision = null;
      // history is ordered from the newest item, so walk it backwards
      for( int i = aItems.length - 1; i >= 0; i-- ) {
        Revision revision = createRevision( aItems[i] );
        tree.add( revision, prevRevision );
        prevRevision = revision;
      }
      return tree;
    }
    return tree;
  }

  /**
   * Calculate difference to latest file version.
   * @param sPath element path.
   * @return list of modification beetween latest file version and file on local drive
   * @throws SourceControlException on error
   */
  @Override
  protected List<Difference> doDiff( final String sPath )
    throws SourceControlException
  {
    final String sWorkingRevision = getWorkingRevision( sPath );
    // Compares the working revision with the local file; the empty-diff shortcut in diffImpl then
    // applies when the file is unmodified.
    return diffImpl( sPath, sWorkingRevision, null, true );
  }

  /**
   * Calculate difference beetween latest file version and specified revision.
   * @param sPath element path.
   * @param revision revision to compare.
   * @return list of modification beetween latest file version and given one.
   * @throws SourceControlException on error
   */
  @Override
  protected List<Difference> doDiff( final String sPath, final Revision revision )
    throws SourceControlException
  {
    return diffImpl( sPath, revision.getName(), null, true );
  }

  /**
   * Calculate difference beetween two given revisions.
   * @param sPath element path.
   * @param rev1 first revision.
   * @param rev2 second revision.
   * @return list of modification beetween given revisions.
   * @throws SourceControlException on error
   */
  @Override
  protected List<Difference> doDiff( final String sPath, final Revision rev1, final Revision rev2 ) 
    throws SourceControlException 
  {
    final String sRevision1 = rev1.getName();
    // A null second revision makes the diff run against the local file.
    final String sRevision2 = rev2 != null ? rev2.getName() : null;
    return diffImpl( sPath, sRevision1, sRevision2, true );
  }

  /**
   * Calculates differences between given revisions, matching them against
   * the dot notation of the file history items.
   */
  private List<Difference> diffImpl(
    final String sPath,
    final String sRevision1,
    final String sRevision2,
    final boolean bIgnoreWhitespaces )
    throws SourceControlException
  {
    connect();
    final IFile file = getFile( sPath );
    // check if file is under source control
    if( file == null ) {
      throw new SourceControlException( "Cannot diff file. File is not under source control." ); //$NON-NLS-1$
    }
    IFile file1 = null;
    IFile file2 = null;
    final IItem[] aItems = file.getHistory();
    // Each history item is matched against both revisions by dot notation; the scan ends early
    // only when both are found. With a null second revision it always runs to the end.
    for( IItem item : aItems ) {
      if( item.getDotNotation().equals( sRevision1 ) ) {
        file1 = item.toFile();
      }

      if( item.getDotNotation().equals( sRevision2 ) ) {
        file2 = item.toFile();
      }
      if( (file1 != null) && (file2 != null) ) {
        break;
      }
    }
    // A missing second revision is not an error; it makes the diff run against the local file.
    if( file1 == null ) {
      throw new SourceControlException( "Revision doesn't exists. Revision: " + sRevision1 ); //$NON-NLS-1$
    }
    List<Difference> diffList = new ArrayList<Difference>();

    // if no revision is specified and we do not have a modified file then return empty difference.
    if( UString.isEmpty( sRevision2 ) ) {
      if( sRevision1.equals( getWorkingRevision( sPath ) ) && !getStatus( new File( sPath ) ).isModified() ) {
        return diffList;
      }
    }
    STOutputStream buffer = new STOutputStream( 10240 );
    IStarTeamDiff differ = _elementsFactory.createStarTeamDiff();
    IEditList editList = null;
    try {
      buffer.reset();
      file1.checkoutToStream( buffer );
      // Trailing line endings are trimmed on both sides, so a final newline alone does not show up
      // as a change.
      buffer.trimEndingEL();
      if( file2 != null ) {
        STOutputStream buffer2 = new STOutputStream( 10240 );
        buffer2.reset();
        // get file2 content
        file2.checkoutToStream( buffer2 );
        buffer2.trimEndingEL();
        editList = differ.diff( buffer, buffer2, bIgnoreWhitespaces );
      }
      // file 2 is null
      else {
        final File currentIOFile = new File( sPath );
        editList = differ.diff( buffer, currentIOFile, bIgnoreWhitespaces );
      }

      final IEdit[] changes = editList.getChanges();
      if( changes != null ) {
        for( IEdit change : changes ) {
          final char action = change.getAction();
          // Unchanged edits ('u') and edits with no action ('\0') are left out; only real changes
          // become differences.
          if( action == '\0' ) {
            Logger.getLogger().warn( "Got invalid action!" ); //$NON-NLS-1$
            continue;
          } else if( action == 'u' ) {
            continue;
          }
          diffList.add( createDifference( change ) );
        }
      }
    } catch( IOException e ) {
      throw new SourceControlException( e );
    } catch( StarTeamDiffException e ) {
      throw new SourceControlException( e );
    }
    log( "diff", new Object[] { sPath, sRevision1, sRevision2 }, diffList );
    return diffList;
  }

  @Override
  protected FileAnnotations doGetAnnotations( final String sPath )
    throws SourceControlException 
  {
    // -1 passes no date limit to the annotation calculation.
    return doGetAnnotations( sPath, -1L );
  }

  protected FileAnnotations doGetAnnotations( final String sPath, final long date )
    throws SourceControlException 
  {
    connect();
    final File file = new File( sPath );
    
    FileAnnotations annots = AnnotateCalculator.calculateAnnotations( this, file, date, false );
    log( "getAnnotations", new Object[] { sPath, new Date( date ) }, annots.getLineCount() ); //$NON-NLS-1$
    return annots;
  }

  /**
   * Create new project.
   * @param sProjectName Name of the new project.
   * @param sWorkingDirectory New project working directory.
   * @throws SourceControlException
   */
  public IProject createProject( final String sProjectName, final String sWorkingDirectory )
    throws SourceControlException
  {
    connect();
    log( "createProject", sProjectName ); //$NON-NLS-1$
    IProject project = SDKUtils.getProject( _server, sProjectName );
    // project already exists
    if( project != null ) {
      Logger.getLogger().warn( "Project with name: " + sProjectName + " already exists." ); //$NON-NLS-1$ //$NON-NLS-2$
      return project;
    }
    // create project
    project = _elementsFactory.createProject( _server, sProjectName, sWorkingDirectory );
    project.update();
    return project;
  }

  /**
   * Set working directory for given folder.
   * @param sRepositoryPath folder repository path.
   * @param sWorkingDir working directory path.
   * @throws SourceControlException
   */
  public void setWorkingDirectory( final String sRepositoryPath, final String sWorkingDir )
    throws SourceControlException
  {
    connect();
    final IFolder folder = getFolder( sRepositoryPath );
    if( folder == null ) {
      throw new SourceControlException( "Folder with given repository path " + sRepositoryPath + " doesn't exists." ); //$NON-NLS-1$ //$NON-NLS-2$
    }
    log( "setWorkingDirectory", new String[] { sRepositoryPath, sWorkingDir } ); //$NON-NLS-1$
    // set working directory, also for the view when the folder is the root folder
    final IStarTeamClientOptions options = _elementsFactory.createOptions();
    try {
      // For a root folder the view's alternate path is set as well, so the whole view maps to the
      // directory.
      if( folder.getParentFolder() == null ) {
        final IView view = folder.getView();
        options.setViewAlternatePathEnabled( view, true );
        options.setViewAlternatePath( view, sWorkingDir );
      }
      options.setFolderAlternatePathEnabled( folder, true );
      options.setFolderAlternatePath( folder, sWorkingDir );
      options.save();
    } catch( Exception e ) {
      Logger.getLogger().warn( e );
    }
  }

  /**
   * Get list of available STARTEAM projects.
   * @throws SourceControlException on error
   */
  public String[] getProjects() throws SourceControlException {
    connect();
    
    String[] asProjNames = null;
    IProject[] aProjects = _server.getProjects();
    if( aProjects != null ) {
      asProjNames = new String[aProjects.length];
      for( int i = 0; i < aProjects.length; i++ ) {
        asProjNames[i] = aProjects[i].getName();
      }
    } else {
      Logger.getLogger().warn( "No StarTeam projects found" ); //$NON-NLS-1$
      // A null project list becomes an empty array, so callers never receive null.
      asProjNames = UString.NO_LINES;
    }
    return asProjNames;
  }

  /**
   * Get list of available STARTEAM views in given project.
   * @throws SourceControlException on error
   */
  public String[] getViews( final String sProject )
    throws SourceControlException
  {
    connect();
    
    IProject project = SDKUtils.getProject( _server, sProject );
    if( project == null ) {
      throw new SourceControlException( "Project with given name doesn't exists: " + sProject ); //$NON-NLS-1$
    }
    IView[] views = project.getViews();
    if( views == null ) {
      Logger.getLogger().warn( "No StarTeam views found in projects: " + sProject ); //$NON-NLS-1$
      return UString.NO_LINES;
    }
    String[] asViews = new String[views.length];
    for( int i = 0; i < views.length; i++ ) {
      asViews[i] = views[i].getName();
    }
    return asViews;
  }
  
  /**
   * Get StarTeam file object.
   * The object is short the time session lived object.
   * @param sPath working path or repository path
   * @return StarTeam file or null, if not found
   */
  private IFile getFile( final String sPath )
    throws SourceControlException
  {
    // Only the last delimiter separates folder from name; with no delimiter, or one at position 0,
    // no folder can be resolved and null is returned.
    if ( sPath == null ) 
      return null;
    
    IFile file = null;
    final String sPathDelimiter = SDKUtils.getPathDelimiter();
    final String sNormalizedPath = SDKUtils.normalizePath( sPath, sPathDelimiter );
    final int delimPos = sNormalizedPath.lastIndexOf( sPathDelimiter );
    if( delimPos > 0 ) {
      final String sDir = sNormalizedPath.substring( 0, delimPos );
      final IFolder folder = getFolder( sDir );
      if( folder != null ) {
        final String sName = sNormalizedPath.substring( delimPos + sPathDelimiter.length() );
        try {
          // refresh file items of the folder if required, so that updated files are found
          if( folder.isRefreshItemsRequired( folder.getFileTypeName(), 0) ) {
            folder.refreshItems( folder.getFileTypeName() );
          }
          file = _elementsFactory.getStarTeamUtil().findFile( folder, sName, SDKUtils.isCaseSensitiveFileNames() );
        } catch( Exception ex ) {
          Logger.getLogger().warn( ex.getMessage() );
        }
      }
    } else {
      Logger.getLogger().warn( "Cannot get starteam File for : " + sPath );
    }
    log( "getFile", sPath, file != null ? file.toString() : "null" );
    return file;
  }

  /**
   * adds dir. to source control recursively (root will be added together with all descendants). 
   */
  private void addDirectoryRecursive( 
    final File dir, 
    final IFolder parentFolder, 
    final String sComment, 
    final boolean bRecursive, 
    final boolean bSkipTopmost ) 
    throws SourceControlException
  {
    log( "addDirectoryRecursive", dir.getAbsolutePath() );
    
    IFolder folder = null;
    
    if( bSkipTopmost  ) {
      folder = parentFolder;
    } else {
      folder = SDKUtils.getFolder( parentFolder, dir.getName(), true, _elementsFactory );
    }
    
    // enter next level or bail out
    if ( !bRecursive ) {
      return;
    }
    
    // The directory is listed from disk, so only children that exist locally are added.
    String[] asChildren = dir.list();
    for( String element : asChildren ) {
      final File child = new File( dir, element );
      if( child.isFile() ) {
        addFileImpl( child, folder, sComment );
      } else {
        // directories with this name hold metadata which should not be committed
        if ( !".sbas".equals( child.getName() )  ) {
          addDirectoryRecursive( child, folder, sComment, bRecursive, false );
        }
      }
    }
  }

  /**
   * Adds file to source control.
   * @param ioFile file to add
   * @param parentFolder parent folder for file.
   * @param sComment commit comment
   * @throws SourceControlException on error
   */
  private void addFileImpl( final File ioFile, final IFolder parentFolder, final String sComment
    )
    throws SourceControlException 
  {
    log( "addFileImpl", ioFile.getAbsolutePath() );
    IFile file = _elementsFactory.createFile( parentFolder );
    if( file == null ) {
      Logger.getLogger().warnTrace( "Cannot add, got null file!" );
      return;
    }
    try {
      file.add( ioFile, ioFile.getName(), sComment );
    } catch( final IOException e ) {
      throw new SourceControlException( e );
    }
  }

  /**
   * Get StarTeam folder object.
   * This object is active for the time session is connected.
   * @param sPath working path or repository path
   * @return StarTeam folder or null
   * @throws SourceControlException on error
   */
  private IFolder getFolder( String sPath ) 
    throws SourceControlException
  {
    IFolder folder = null;
    // the getFolder method can be parameterised by repository or local path;
    // absolute paths are treated as working (local) paths.
    if ( _elementsFactory.getStarTeamUtil().isAbsolute( sPath ) ) {
      folder = getFolderByWorkingPath( sPath );
    } else {
      folder = getFolderByRepositoryPath( sPath );
    }
    log( "getFolder", sPath, folder != null ? folder.toString() : "null" ); //$NON-NLS-1$ //$NON-NLS-2$
    return folder;
  }

  private IFolder getFolderByWorkingPath( String sLocalPath ) throws SourceControlException {
    final STRepositoryProperties props = (STRepositoryProperties)getProperties();
    String sRepositoryPath = null;
    String sRepPath = props.getReposPath();
    String sWorkDir = props.getWorkingDir();
    // Without both a repository path and a working directory, the mapping comes from the cached
    // working folders of the configured project and view.
    if( UString.isEmptyTrimmed( sRepPath ) || UString.isEmptyTrimmed( sWorkDir ) ) {
      String sProject = props.getProject();      
      String sView = props.getView();
      sRepositoryPath = WorkingFoldersCache.getRepositoryPath( _server, sProject, sView, sLocalPath );
    } else {
      final File workDir = new File( sWorkDir );
      final File dir = new File( sLocalPath );
      // Paths outside the working directory give no folder. Inside it, the suffix after the
      // working directory is appended; for example, with "P/V" and C:\w, the path C:\w\src gives
      // "P/V/\src".
      if( FileUtil.isParentOrSelf( workDir, dir ) ) {
        sLocalPath = getCanonicalPath( sLocalPath );
        sWorkDir = getCanonicalPath( sWorkDir );
        if( sLocalPath.length() >= sWorkDir.length() ) {
          sRepositoryPath = sRepPath + '/' + sLocalPath.substring( sWorkDir.length() );
        }
      }
    }
    
    if( sRepositoryPath != null ) {
      return getFolderByRepositoryPath( sRepositoryPath );
    } else {
      return null;
    }
  }
  
  /**
   * Get the StarTeam folder object.
   * @param sRepositoryPath the folder Id
   * @return StarTeam folder or null
   * @throws SourceControlException on error
   */
  private IFolder getFolderByRepositoryPath( final String sRepositoryPath ) 
    throws SourceControlException 
  {
    return getFolderByRepositoryPath( sRepositoryPath, false );
  }

  private IFolder getFolderByRepositoryPath( final String sRepositoryPath, final boolean bCreate ) 
    throws SourceControlException 
  {    
    if( sRepositoryPath == null ) {
      return null;
    }
    
    final String[] asPath = PathUtil.splitPath( sRepositoryPath );
    if( asPath.length <= 0 ) {
      Logger.getLogger().warn( "Empty repository path." );
      return null;
    }
    
    final PerformanceMeter meter = SCProfiler.getMeter( STSourceControl.class, "STSourceControl.getFolder" ); //$NON-NLS-1$
    try {
      connect();
      meter.start();
      // 1. use _rootFolder witch built from view connection data 
      if ( _rootFolder != null && isBelongsToRepository( asPath ) ) {
        String sRelativePath = getRepositoryRelativePath( sRepositoryPath);
        return SDKUtils.getFolder( _rootFolder, sRelativePath, bCreate, _elementsFactory );
      }
        
      // 2. or navigeate repository path
      final IProject project = SDKUtils.getProject( _server, asPath[0] );
      if( project == null ) {
        Logger.getLogger().warn( "Cannot find project: " + asPath[0] );
        return null;
      }
      // A path with only a project name maps to the root folder of that project's default view.
      if( asPath.length == 1 ) {
        // only project given - use its default view
        final IView defaultView = project.getDefaultView();
        if( defaultView == null ) {
          Logger.getLogger().warn( "default view is null" );
          return null;
        }
        return defaultView.getRootFolder();
      }
      IView view = SDKUtils.getView( project, asPath[1] );
      if( view == null ) {
        Logger.getLogger().warn( "Cannot find view: " + asPath[1] );
        return null;
      }
      IFolder folder = view.getRootFolder();
      int pathIndex = 2;
      while( (folder != null) && (pathIndex < asPath.length) ) {
        IFolder current = folder;
        folder = _elementsFactory.getStarTeamUtil().findSubFolder( current, asPath[pathIndex] );
        // With bCreate set, missing folders along the path are created one level at a time.
        if( folder == null && bCreate ) {
          // if such folder doesn't exist - create it
          folder = SDKUtils.createFolder( current, asPath[pathIndex], _elementsFactory );
        }
        pathIndex++;
      }
      return folder;
    } finally {
      meter.stop();
    }
  }
  
  /**
   * Compares path segments without regard to case. With an empty repository root every path
   * belongs to it. A one-element path is compared on its project segment against the view name.
   */
  private boolean isBelongsToRepository( final String[] asRepPath ) {
    final STRepositoryProperties props = (STRepositoryProperties)getProperties();
    final String sDefPath = props.getReposPath();
    if ( UString.isEmpty( sDefPath ) )
      return true;
    final String[] asDefPath = PathUtil.splitPath( sDefPath );
    if ( !asDefPath[0].equalsIgnoreCase( asRepPath[0] ) ) 
      return false;

    if ( asDefPath.length == 1 )
      return true;
    String sView = asRepPath.length == 1 ? asRepPath[0] : asRepPath[1];
    if ( !asDefPath[1].equalsIgnoreCase(  sView ) ) 
      return false;
    
    // A path shorter than the configured root lies above it and does not belong.
    if ( asDefPath.length > asRepPath.length )
      return false;
    
    for ( int i = 2; i < asDefPath.length; i++ ) {
      if ( !asDefPath[i].equalsIgnoreCase( asRepPath[i] ) )
        return false;    
    }
    return true;
  }

  private String getRepositoryRelativePath( final String sPath ) {
    final STRepositoryProperties props = (STRepositoryProperties)getProperties();
    final String sRepPath = props.getReposPath();
    if ( UString.isEmpty( sRepPath ) )
      return sPath;
    // The root itself, or anything no longer than it, maps to "", which is the root folder.
    if ( sPath.length() <= sRepPath.length() )
      return "";
    return sPath.substring( sRepPath.length() );
  }

  private IFolder getParentFolder( String sPath ) 
    throws SourceControlException
  {
    File ioFile = new File( sPath );
    String sParentDir = ioFile.getParent();
    if ( sParentDir == null ) return null;
    return getFolder( sParentDir );
  }

  private Revision createRevision( final IItem item ) {
    final String sName = item.getDotNotation();
    final long date = item.getModifiedTime();
    final String sAuthor = getUser( item.getModifiedBy() );
    String sComment = null;
    // For the first view version the file description is used as the comment; later revisions use
    // the check-in comment.
    if ( item.getViewVersion() == 1 && item.toFile() != null ) {
      sComment = item.toFile().getDescription();
    } else {
      sComment = item.getComment();
    }
    return new Revision( sName, date, sAuthor, sComment );
  }

  private static final String _LS = System.getProperty( "line.separator" ); //$NON-NLS-1$

  /**
   * Only names from the server user lookup are cached; names found through the administration
   * lookup are fetched again on each call. An unknown id gives "".
   */
  private synchronized String getUser( final int id ) {
    String sUser = null;
    Integer userID = new Integer( id );
    if ( _usersMap != null )
      sUser = _usersMap.get( userID );
    if ( sUser == null ) {
      try {
        IServerAdministration administration = _server.getAdministration();
        if ( administration != null ) {
          IUserAccount account = administration.findUserAccount( id );
          if ( account != null ) {
            sUser = account.getLogOnName();
          }
        }
      } catch( Throwable e ) {
        // nothing to do
        Logger.getLogger().debug( e.toString() );
      }
    }
    if ( sUser == null ) {
      IUser user = _server.getUser( userID );
      if ( user != null ) {
        sUser = user.getName();
        if ( _usersMap == null )
          _usersMap = new HashMap<Integer, String>();
        _usersMap.put( userID, sUser );
      } else
        sUser = "";
    }
    return sUser;
  }
  
  private void folderChanged( IFolder folder ) {
    final IView view = folder.getView();
    if ( view == null ) return;
    final IProject project = view.getProject();
    if ( project == null ) return;
    WorkingFoldersCache.invalidate( _server, project.getName(), view.getName() );
  }

  private static Difference createDifference( final IEdit edit ) {
    final int nLeftBegin = edit.startSource();
    final int nLeftEnd = edit.endSource();
    final int nRightBegin = edit.startTarget();
    final int nRightEnd = edit.endTarget();
    final char nType = edit.getAction();
    return new Difference( nLeftBegin, nLeftEnd, nRightBegin, nRightEnd, nType );
  }

  private static String createFileName( final IFile file, final boolean bUseWorkingPath ) {
    if( bUseWorkingPath ) {
      return file.getFullName();
    }
    final StringBuffer sbResult = new StringBuffer();
    final IFolder parent = file.getParentFolder();
    if( parent == null ) {
      return file.getName();
    }

    final String sRepositoryPath = getRepositoryPath( parent );
    sbResult.append( sRepositoryPath );
    // Guards against a doubled '/' when the folder path already ends with one.
    if( !sRepositoryPath.endsWith( String.valueOf( '/' ) ) ) {
      sbResult.append( '/' );
    }
    sbResult.append( file.getName() );
    return sbResult.toString();
  }

  private static String getCanonicalPath( String sLocalPath ) {
    File file = new File( sLocalPath );
    try {
      return file.getCanonicalPath();
    } catch( IOException ex ) {
      // If canonicalization fails the path is used as it is, so prefix matching may then use a
      // non-canonical path.
      return sLocalPath;
    }
  }

  private IServer _server = null;
  
  private IFolder _rootFolder = null;
  
  private Map<Integer,String> _usersMap = null;

  private final IElementsFactory _elementsFactory;

  private static final char REPOS_PATH_DELIM = '/';
 
  /**
   * Builds a cache key such as "user:pw@host:49201"; two instances whose user, password, host and
   * port all match share one server, and a different password gives a separate connection.
   */
  private static String getServerKey( final STRepositoryProperties props, final STRepositoryCredentials creds ) {
    return new StringBuilder( String.valueOf( creds.getUser() ) ).append( ':' ).append( creds.getPassword() ).append( '@' )
    .append( props.getHost() ).append( ':' ).append( props.getPort() ).toString();
  }

  /**
   * Process-wide cache of opened servers keyed by user, password, host and port; it is emptied
   * only by resetCache, so entries outlive the instances that created them.
   */
  private static final Map<String,IServer> SERVERS = new ConcurrentHashMap<String,IServer>();

}
