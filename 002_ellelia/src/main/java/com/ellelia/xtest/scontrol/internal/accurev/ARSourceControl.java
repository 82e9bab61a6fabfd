/*
 * Carries out source-control operations on AccuRev workspaces by building one command object per
 * request (stat, history, diff, annotate, add, promote, and others) and running it against a local
 * file or a stream path. Local paths are mapped to repository paths, and back again, through a
 * workspace cache and a stream cache. The repository property for virtual versions mode picks the
 * viewpoint for each operation. In that mode statuses and names come from the workspace's backing
 * (parent) stream; otherwise they come from the workspace stream itself. Backing-stream statuses
 * are memoised in a per-instance cache that resetCache clears. Batch status and history requests
 * group files by workspace root and send at most MAX_REQUEST_PATHS paths to one command, reporting
 * progress per pack.
 */
package com.ellelia.xtest.scontrol.internal.accurev;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.AbstractSourceControl;
import com.ellelia.xtest.scontrol.GroupedFileArrayIterator;
import com.ellelia.xtest.scontrol.ProgressWrapper;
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
import com.ellelia.xtest.scontrol.api.extensions.ListFilesResult;
import com.ellelia.xtest.scontrol.internal.accurev.cmd.ARAddFile;
import com.ellelia.xtest.scontrol.internal.accurev.cmd.ARAnchor;
import com.ellelia.xtest.scontrol.internal.accurev.cmd.ARAnnotate;
import com.ellelia.xtest.scontrol.internal.accurev.cmd.ARCat;
import com.ellelia.xtest.scontrol.internal.accurev.cmd.ARDefunct;
import com.ellelia.xtest.scontrol.internal.accurev.cmd.ARDiff;
import com.ellelia.xtest.scontrol.internal.accurev.cmd.ARDiffStreams;
import com.ellelia.xtest.scontrol.internal.accurev.cmd.ARDiffStreams.ARDiffChange;
import com.ellelia.xtest.scontrol.internal.accurev.cmd.ARFiles;
import com.ellelia.xtest.scontrol.internal.accurev.cmd.ARHistory;
import com.ellelia.xtest.scontrol.internal.accurev.cmd.ARLogin;
import com.ellelia.xtest.scontrol.internal.accurev.cmd.ARPopulate;
import com.ellelia.xtest.scontrol.internal.accurev.cmd.ARPromoteFile;
import com.ellelia.xtest.scontrol.internal.accurev.cmd.ARPurge;
import com.ellelia.xtest.scontrol.internal.accurev.cmd.ARShowStreams.ARStreamInfo;
import com.ellelia.xtest.scontrol.internal.accurev.cmd.ARShowWorkspaces;
import com.ellelia.xtest.scontrol.internal.accurev.cmd.ARShowWorkspaces.ARWorkspaceInfo;
import com.ellelia.xtest.scontrol.internal.accurev.cmd.ARStat;
import com.ellelia.xtest.scontrol.internal.accurev.cmd.ARStat.Status;
import com.ellelia.xtest.scontrol.internal.accurev.cmd.ARUpdate;
import com.ellelia.xtest.scontrol.internal.accurev.cmd.ARUtil;
import com.ellelia.xtest.scontrol.internal.accurev.cmd.ARVersion;
import com.ellelia.xtest.scontrol.util.AbstractSourceControlCache;
import com.ellelia.xtest.scontrol.util.SourceControlCacheUtil;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Holds three caches created once in the constructor. The workspace and stream caches are also
 * handed to other code through the public getters, so any code holding them sees the same entries
 * until resetCache runs.
 */
public class ARSourceControl extends AbstractSourceControl implements ISourceControl2
{
  // : Instance fields :::::::::::::::::::::::::::::::::::::::::::::::::::::::::

  private ARWorkspacesCache _workspaces = null;

  /**
   * Stream lookups go through this cache: stream info by name, parent streams, the workspaces on a
   * stream, and the named-version conversion done by ARUtil.
   */
  private ARStreamsCache _streams = null;

  /** Cache for backing stream statuses */
  private final AbstractSourceControlCache _backStatusCache;

  // : Constructors ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

  public ARSourceControl( RepositoryDescription repoDescr, IScmPreferences prefs )
  {
    super( repoDescr, prefs );
    _workspaces = new ARWorkspacesCache( repoDescr, prefs );
    _streams = new ARStreamsCache( repoDescr, prefs );
    // Entries are keyed either by File (from getFileStatus and getFilesStatuses) or by ARPath
    // (from getPathStatus). The only values stored are stat results taken from the backing-stream
    // viewpoint.
    _backStatusCache = SourceControlCacheUtil.newCache( this, prefs.getContext(), "ARStatus.cache" );
  }

  // :: Source control methods ::::::::::::::::::::::::::::::::::::::::::::::::

  @Override
  protected void doCheckConnection() throws SourceControlException
  {
    // The connection check is just a login attempt; any failure reaches the caller as the
    // command's SourceControlException.
    ARLogin cmd = new ARLogin( getRepositoryDescription(), _preferences );
    cmd.login();
  }

  /**
   * Each group from the iterator is treated as sharing one directory, because only the first
   * file's parent is examined. A whole group is dropped when that directory, or one of its
   * recorded ancestors, is ignored. Otherwise each file is tested against the global and the local
   * patterns.
   */
  @Override
  protected File[] doExcludeIgnored( File[] aFiles, IProgressMonitor monitor ) throws InterruptedException
  {
    // An empty input comes back unchanged, before any progress is reported.
    if( aFiles.length == 0 ) {
      return aFiles;
    }

    List<File> accepted = new ArrayList<File>( aFiles.length );
    ProgressWrapper progressWrapper = new ProgressWrapper( monitor, this, 4, aFiles.length );

    List<Pattern> globalPatterns = ARUtil.getCompiledGlobalIgnorePatterns();
    try {
      // Remembers directories already found to be ignored, so later groups below them skip the
      // slower walk up the ancestor chain.
      Set<String> ignoredDirs = new HashSet<String>();
      GroupedFileArrayIterator fileGroupIterator = new GroupedFileArrayIterator( aFiles );
      while( fileGroupIterator.hasNext() ) {
        File[] aFileGroup = fileGroupIterator.next();
        if( aFileGroup.length == 0 ) {
          continue;
        }

        progressWrapper.checkCancel();
        progressWrapper.startWork( aFileGroup.length );
        try {
          String sDirPath = aFileGroup[ 0 ].getParent();
          // For example, once /w/build is recorded, a group in /w/build/out is dropped here
          // without reading any ignore patterns.
          if( isParentIgnored( sDirPath, ignoredDirs ) ) {
            continue;
          }
          // A newly ignored directory is recorded so that its subdirectories are caught by
          // isParentIgnored above.
          if( isDirIgnored( sDirPath ) ) {
            ignoredDirs.add( sDirPath );
            continue;
          }

          List<Pattern> localPatterns = ARUtil.getCompiledLocalIgnorePatterns( sDirPath );
          // Fast path: with no patterns at all, the whole group is accepted without testing each
          // file.
          if( globalPatterns.isEmpty() && localPatterns.isEmpty() ) {
            accepted.addAll( Arrays.asList( aFileGroup ) );
            continue;
          }

          for( File file : aFileGroup ) {
            // Global patterns are matched against the absolute path, while local patterns see only
            // the bare file name. A file is kept only when neither set matches.
            if( !ARUtil.isIgnored( file.getAbsolutePath(), globalPatterns ) && !ARUtil.isIgnored( file.getName(), localPatterns ) ) {
              accepted.add( file );
            }
          }

        } finally {
          // Runs in the finally block, so the work opened by startWork is closed on every continue
          // as well as on normal completion.
          progressWrapper.finishWork();
        }
      }

    } finally {
      progressWrapper.done();
    }
    return accepted.toArray( new File[ accepted.size() ] );
  }

  /**
   * Tests whether sPath lies strictly below any recorded directory. The separator is appended
   * before the prefix test, so a sibling such as /a/bc is not taken to be a child of /a/b.
   */
  private static boolean isParentIgnored( String sPath, Set<String> ignoredDirs )
  {
    for( String sParentPath : ignoredDirs ) {
      if( sPath.length() <= sParentPath.length() ) {
        return false;
      }
      if( sPath.startsWith( sParentPath + IStringConstants.FILE_SEPARATOR ) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Walks from the directory up to the file-system root. At each step it tests the current child's
   * name against the local ignore patterns of its parent. For example, for /w/build/out it tests
   * "out" against the patterns of /w/build, then "build" against those of /w, and so on. The first
   * match ends the walk with true.
   */
  private static boolean isDirIgnored( String sDirPath )
  {
    boolean bIgnored = false;

    File dir = new File( sDirPath );
    File parentDir = dir.getParentFile();
    while( parentDir != null ) {
      List<Pattern> localIgnored = ARUtil.getCompiledLocalIgnorePatterns( parentDir.getAbsolutePath() );
      if( !localIgnored.isEmpty() ) {
        if( ARUtil.isIgnored( dir.getName(), localIgnored ) ) {
          bIgnored = true;
          break;
        }
      }
      dir = parentDir;
      parentDir = parentDir.getParentFile();
    }
    return bIgnored;
  }

  @Override
  protected void doAdd( String sLocalPath, String sComment ) throws SourceControlException
  {
    // The path must exist and lie inside a known workspace. A regular file is added and then
    // promoted with the same comment; a directory goes to addDir without recursion.
    log( "add", sLocalPath ); //$NON-NLS-1$
    ARAddFile cmd;
    ARPromoteFile cmdComm;

    File file = new File( sLocalPath );
    if( !file.exists() ) {
      throw new SourceControlException( "File or directory doesn't exists: " + sLocalPath ); //$NON-NLS-1$
    }

    // The workspace lookup serves only as a guard here; the info it returns is not used
    // afterwards.
    ARWorkspaceInfo wsInfo = _workspaces.getWorkspaceInfo( file );
    if( wsInfo == null ) {
      throw new SourceControlException( "Path is not associated with a workspace: " + sLocalPath ); //$NON-NLS-1$
    }

    if( file.isFile() ) {
      // execute add file
      cmd = new ARAddFile( this, file, sComment, false );
      cmd.executeCommand();

      // execute promote on new file
      cmdComm = new ARPromoteFile( this, file, false, sComment );
      // Promotion has to follow the add, because a newly added element exists only in the
      // workspace until it is promoted to the backing stream.
      cmdComm.executeCommand();
    }
    else {
      addDir( file, sComment, false );
    }
  }

  @Override
  protected void doAddDir( String sLocalPath, String sComment, boolean bRecursive ) throws SourceControlException
  {
    // Adds and then promotes, either every regular file found below the directory in one batch, or
    // the directory element alone.
    log( "addDir", new Object[]{ sLocalPath, sComment, toBoolean( bRecursive ) } ); //$NON-NLS-1$
    ARAddFile cmd = null;
    ARPromoteFile cmdPromote = null;

    File dir = new File( sLocalPath );
    // Unlike doAdd, a path that exists but is not a directory is rejected here.
    if( !dir.isDirectory() ) {
      throw new SourceControlException( "File or directory doesn't exists: " + sLocalPath ); //$NON-NLS-1$
    }

    ARWorkspaceInfo wsInfo = _workspaces.getWorkspaceInfo( dir );
    if( wsInfo == null ) {
      throw new SourceControlException( "Path is not associated with a workspace: " + sLocalPath ); //$NON-NLS-1$
    }

    // get all files in directory and subdirectories
    List<File> files = new ArrayList<File>();
    // The tree is collected before the flag is checked, so a directory that holds no regular files
    // at any depth takes the single-directory branch even when recursion is requested.
    listFilesRecursive( dir, files );

    if( bRecursive && !files.isEmpty() ) {
      // build arrays of files to add
      File[] aFiles = files.toArray( new File[ files.size() ] );

      // commands for all files are run from the workspace directory
      String sWSDir = wsInfo.getLocalPath();
      try {
        // Both batch commands receive the same file array and are run from the workspace root. If
        // the directory holds three files below it, one add and one promote cover all three.
        cmd = new ARAddFile( this, aFiles, sWSDir, sComment );
        cmdPromote = new ARPromoteFile( this, aFiles, sWSDir, sComment );
      }
      catch( IOException e ) {
        Logger.getLogger().warn( e );
        // An I/O failure while building a multi-file command is logged and rethrown wrapped, so no
        // add or promote is attempted.
        throw new SourceControlException( e );
      }
    }
    else {
      // Reached when recursion is off or no regular files were found: only the directory itself is
      // added and promoted.
      cmd = new ARAddFile( this, dir, sComment, false );
      cmdPromote = new ARPromoteFile( this, dir, false, sComment );
    }

    // execute command
    cmd.executeCommand();

    // execute promote on new file
    cmdPromote.executeCommand();
  }

  @Override
  protected void doCheckin( String sLocalPath, String sComment ) throws SourceControlException
  {
    // Promotes only files whose workspace-viewpoint status contains "(modified)". Other files,
    // including ones that are merely kept, are left alone without an error.
    log( "checkin", sLocalPath );
    File file = new File( sLocalPath );
    if( !file.exists() ) {
      throw new SourceControlException( "File or directory doesn't exists: " + sLocalPath ); //$NON-NLS-1$
    }

    // check if file is modified
    ARStat.Status status = getFileStatus( file, false );
    // The status is always taken from the workspace viewpoint, so the backing-status cache is
    // neither read nor filled here.
    if( status.hasStatus( "(modified)" ) ) {
      // execute promote
      ARPromoteFile cmd = new ARPromoteFile( this, file, true, sComment );
      cmd.executeCommand();
    }
  }

  @Override
  protected List<Difference> doDiff( String sLocalPath ) throws SourceControlException
  {
    File file = new File( sLocalPath );
    ARDiff cmd = new ARDiff( this, file );
    // Whitespace differences are ignored in every diff built by this class.
    cmd.setIgnoreWhitespaces( true );

    ARRepositoryProperties props = (ARRepositoryProperties)getProperties();
    // In virtual versions mode the local file is compared with the version in the backing stream;
    // otherwise it is compared with the workspace stream's version.
    if( props.isVirtualVersionsMode() ) {
      cmd.setDiffAgainstBacked();
    }
    else {
      cmd.setDiffAgainstWorkspace();
    }
    List<Difference> diffList = cmd.diff();
    log( "diff", sLocalPath, diffList );
    return diffList;
  }

  @Override
  protected List<Difference> doDiff( String sLocalPath, Revision revision ) throws SourceControlException
  {
    // Compares the local file with the named revision. No viewpoint switch is made here, because
    // the revision name fixes what is compared.
    File file = new File( sLocalPath );
    ARDiff cmd = new ARDiff( this, file );
    cmd.setIgnoreWhitespaces( true );
    cmd.setFirstVersion( revision.getName() );
    List<Difference> diffList = cmd.diff();
    log( "diff", new Object[]{ sLocalPath, revision.getName() }, diffList );
    return diffList;
  }

  @Override
  protected List<Difference> doDiff( String sMixedPath, Revision rev1, Revision rev2 ) throws SourceControlException
  {
    // revisions has different order depending on the current AccuRev version
    ARVersion version = new ARVersion( getPreferences() );
    // From AccuRev 6 on the two revisions are swapped before use when both are given, so rev1 is
    // whatever the caller passed as rev2 on those versions.
    if( version.isSixOrLater() && rev2 != null ) {
      Revision temp = rev1;
      rev1 = rev2;
      rev2 = temp;
    }

    ARDiff cmd = null;
    // The path may be a repository path or a plain local path. A local path with only one revision
    // is diffed as a file. With two revisions it is first converted to a repository path, element
    // id included, so that both versions can be looked up in the repository.
    ARPath path = parseRepositoryPath( sMixedPath );
    if( path == null ) {
      if( rev2 == null ) {
        // normal text path - compare with workspace
        cmd = new ARDiff( this, new File( sMixedPath ) );
      }
      else {
        // try to convert local path to repository path
        String sRepository = getRepositoryPath( sMixedPath );
        // The converted path goes through the same parser as the caller's path, so a workspace
        // whose stream cannot be resolved still ends in the exception below.
        path = parseRepositoryPath( sRepository );

        if( path == null ) {
          throw new SourceControlException( "Path is not associated with a workspace: " + sMixedPath ); //$NON-NLS-1$
        }
        cmd = new ARDiff( this, path );
      }
    }
    else {
      cmd = new ARDiff( this, path );
    }

    // rev1 is dereferenced without a null check, so the caller must supply a non-null first
    // revision.
    cmd.setFirstVersion( rev1.getName() );
    if( rev2 != null ) {
      cmd.setSecondVersion( rev2.getName() );
    }

    List<Difference> diffList = cmd.diff();
    log( "diff", new Object[]{ sMixedPath, rev1, rev2 }, diffList );
    return diffList;
  }

  @Override
  protected FileAnnotations doGetAnnotations( String sMixedPath ) throws SourceControlException
  {
    // Annotates the current content of the local file.
    File file = new File( sMixedPath );
    ARAnnotate cmd = new ARAnnotate( this, file );
    FileAnnotations annots = cmd.getAnnotations();
    log( "getAnnotations", sMixedPath, annots.getLineCount() ); //$NON-NLS-1$
    return annots;
  }

  protected FileAnnotations doGetAnnotations( String sMixedPath, long date ) throws SourceControlException
  {
    // get revision name
    Revision revision = SourceControlUtil.getRevision( this, sMixedPath, date );
    if( revision == null ) {
      // With no revision at or before the date, the error message carries the date rendered by
      // Date.toString.
      throw new SourceControlException( NO_REVISION_FOR_DATE + new Date( date ) );
    }

    // execute command
    File file = new File( sMixedPath );
    ARAnnotate cmd = new ARAnnotate( this, file );
    cmd.setVersion( revision.getName() );
    FileAnnotations annots = cmd.getAnnotations();
    log( "getAnnotations", new Object[]{ sMixedPath, new Date( date ) }, annots.getLineCount() ); //$NON-NLS-1$
    return annots;
  }

  @Override
  protected HistoryTree doGetHistory( String sMixedPath ) throws SourceControlException
  {
    HistoryTree tree = null;
    // A repository path is served from a local copy when one of the stream's workspaces holds the
    // file on disk; otherwise history is fetched by repository path.
    ARPath path = parseRepositoryPath( sMixedPath );
    if( path != null ) {
      // try to convert AccuRev path to local path
      File localFile = findLocalFile( path );

      if( localFile != null && localFile.exists() ) {
        // if local path exists get history for local path
        tree = getHistoryImpl( localFile );
      }
      else {
        // if local path doesn't exist, get history using AccuRev path
        patchPathWithElementId( path );
        ARHistory histCmd = new ARHistory( this, path );
        tree = histCmd.getHistoryTree();
      }
    }
    else {
      // normal text path - get history using local path
      File file = new File( sMixedPath );
      tree = getHistoryImpl( file );
    }

    // tree is not null-checked, so both history commands are expected to return a tree or throw.
    log( "getHistory", sMixedPath, tree.getCount() ); //$NON-NLS-1$
    return tree;
  }

  @Override
  protected Map<String, HistoryTree> doGetHistory( String[] asPaths, IProgressMonitor monitor ) throws SourceControlException, InterruptedException
  {
    if( asPaths.length == 0 ) {
      return Collections.emptyMap();
    }

    // Only the first path decides the route: if it parses as a repository path, the whole array
    // goes to the base implementation.
    ARPath repositoryPath = parseRepositoryPath( asPaths[ 0 ] );

    if( repositoryPath != null ) {
      return super.doGetHistory( asPaths, monitor );
    }

    final Map<String, HistoryTree> historyMap = new HashMap<String, HistoryTree>();
    final File[] aFiles = SourceControlUtil.toFileArray( asPaths );

    ProgressWrapper progress = new ProgressWrapper( monitor, this, 2, aFiles.length );
    try {
      // group files by workspace
      Map<String, List<File>> workspaceGroups = groupByWorkspaceLocations( aFiles );

      // process files from each workspace
      for( Map.Entry<String, List<File>> group : workspaceGroups.entrySet() ) {
        String sRunDir = group.getKey();
        List<File> workspaceFiles = group.getValue();
        File[] aWorkspaceFiles = workspaceFiles.toArray( new File[ workspaceFiles.size() ] );

        GroupedFileArrayIterator it = new GroupedFileArrayIterator( aWorkspaceFiles );
        // Grouping by parent directory is switched off, so one pack may mix directories of the
        // same workspace, up to MAX_REQUEST_PATHS files.
        it.setGroupByParentDir( false );
        it.setFileLimit( MAX_REQUEST_PATHS );

        while( it.hasNext() ) {
          File[] aRequestArray = it.next();

          try {
            getHistoryImpl( aRequestArray, sRunDir, historyMap, progress );
          }
          catch( SourceControlException e ) {
            // log warning and continue using next files pack
            Logger.getLogger().warn( e );
          }
        }
      }
      return historyMap;
    }
    finally {
      progress.done();
    }
  }

  /**
   * Runs one history command for a pack from the workspace root and merges its map into
   * historyMap. With putAll, a key already present is replaced by the newer pack's tree.
   */
  protected void getHistoryImpl( File[] aRequestArray, String sRunDirectory, Map<String, HistoryTree> historyMap, ProgressWrapper progress ) throws InterruptedException, SourceControlException
  {
    if( aRequestArray.length == 0 ) {
      return;
    }

    progress.checkCancel();
    // The pack's length is opened as work and closed in the finally block, so a failing command
    // still advances the progress.
    progress.startWork( aRequestArray.length ); // each pack of files means one progress
    try {
      // setup arguments
      File runDir = new File( sRunDirectory );

      // get history map
      ARHistory histCmd = new ARHistory( this, aRequestArray, runDir );
      Map<String, HistoryTree> requestedMap = histCmd.getHistoryMap();

      // add to output map
      historyMap.putAll( requestedMap );
    }
    finally {
      progress.finishWork();
    }
  }

  @Override
  protected String doGetRepositoryPath( String sLocalPath ) throws SourceControlException
  {
    // The public conversion always asks for the element id, which adds a backing-stream stat
    // (cached) per call.
    return doGetRepositoryPath( sLocalPath, true );
  }

  /**
   * Builds stream + depot-relative path + optional element id. For workspace /home/u/ws and file
   * /home/u/ws/src/A.java the relative part becomes src/A.java.
   */
  private String doGetRepositoryPath( String sLocalPath, boolean bAppendElementId ) throws SourceControlException
  {
    // validate input path
    String sAbsolutePath = sLocalPath;
    File file = new File( sLocalPath );
    // A relative path is made canonical so that the workspace prefix can be cut off below. If that
    // fails, the raw path is used and the prefix cut may not line up.
    if( !file.isAbsolute() ) {
      try {
        sAbsolutePath = file.getCanonicalPath();
      }
      catch( IOException e ) {
        Logger.getLogger().warn( e );
      }
    }

    // get workspace info
    ARWorkspaceInfo wsInfo = _workspaces.getWorkspaceInfo( file );
    if( wsInfo == null ) {
      throw new SourceControlException( "Path is not associated with a workspace: " + sLocalPath ); //$NON-NLS-1$
    }

    // depot relative path
    String sWorkspacePath = wsInfo.getLocalPath();
    // Relies on the absolute path starting with the workspace's local path. The substring keeps
    // any separator that follows, and that separator is stripped just below.
    String sDepotRelativePath = sAbsolutePath.substring( sWorkspacePath.length() );
    if( sDepotRelativePath.length() > 0 ) {
      if( sDepotRelativePath.charAt( 0 ) == '/' || sDepotRelativePath.charAt( 0 ) == '\\' ) {
        sDepotRelativePath = sDepotRelativePath.substring( 1 );
      }
    }

    // stream name
    String sStreamName = null;
    ARRepositoryProperties props = (ARRepositoryProperties)getProperties();
    // In virtual versions mode the repository path names the backing (parent) stream, and a
    // missing parent is an error. Otherwise it names the workspace stream.
    if( props.isVirtualVersionsMode() ) {
      // Virtual versions mode - use parent stream
      ARStreamInfo streamInfo = _streams.getParentStream( wsInfo.getDepotName(), wsInfo.getId(), false );
      if( streamInfo == null ) {
        throw new SourceControlException( "Cannot find backing stream for workspace: " + wsInfo.getName() ); //$NON-NLS-1$
      }
      sStreamName = streamInfo.getName();
    }
    else {
      // Real versions mode - use workspace stream name
      sStreamName = wsInfo.getName();
    }

    // element id
    int elementId = bAppendElementId ? getElementId( file ) : -1;

    // create repository path string
    ARPath path = new ARPath( sStreamName, sDepotRelativePath, elementId );
    final String sRepositoryPath = path.toString();

    // debug
    log( "getRepositoryPath", sLocalPath, sRepositoryPath ); //$NON-NLS-1$
    return sRepositoryPath;
  }

  @Override
  protected String doGetWorkingRevision( String sLocalPath ) throws SourceControlException
  {
    // operate on local file
    File file = new File( sLocalPath );

    // get workspace status (match to stream mode)
    ARRepositoryProperties props = (ARRepositoryProperties)getProperties();
    // The viewpoint matches the repository mode, so in virtual mode the status comes from, and
    // fills, the backing-status cache.
    final boolean bBackingStreamStatus = props.isVirtualVersionsMode();
    ARStat.Status status = getFileStatus( file, bBackingStreamStatus );

    // get working revision
    String sWorkingRevision = getWorkingRevisionFromStatus( file, status, bBackingStreamStatus );

    if( sWorkingRevision == null ) {
      // The exception text includes the whole status, which helps explain why neither version was
      // available.
      throw new SourceControlException( "Cannot get working revision for file: " + sLocalPath + "\n" + "Status: " + status ); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
    }

    // debug
    log( "getWorkingRevision", sLocalPath, sWorkingRevision ); //$NON-NLS-1$
    return sWorkingRevision;
  }

  /**
   * @param file local file
   * @param status workspace or backing stream status according to bBackingStreamStatus flag
   * @param bBackingStreamStatus flag for backing stream workspace status
   */
  private String getWorkingRevisionFromStatus( File file, Status status, boolean bBackingStreamStatus ) throws SourceControlException
  {
    String sWorkingRevision = null;

    // get the "virtual version" from the status if the "backing stream" mode is active
    if( bBackingStreamStatus ) {
      sWorkingRevision = status.getVirtualVersion();
    }
    else {
      sWorkingRevision = status.getRealVersion();
    }

    // add branch name
    if( sWorkingRevision != null ) {
      ARWorkspaceInfo wsInfo = _workspaces.getWorkspaceInfo( file );
      if( wsInfo != null ) {
        sWorkingRevision = ARUtil.getNamedVersion( sWorkingRevision, wsInfo.getDepotName(), _streams );
      }
    }
    return sWorkingRevision;
  }

  /**
   * Any SourceControlException, including a path outside every workspace, yields false, so an
   * error and an uncontrolled file look the same to callers.
   */
  @Override
  protected boolean doIsControlled( String sMixedPath ) throws SourceControlException
  {
    ARRepositoryProperties props = (ARRepositoryProperties)getProperties();
    final boolean bBackingStreamStatus = props.isVirtualVersionsMode();

    // execute stat command
    boolean bResult = false;
    ARStat.Status status = null;
    try {
      // A local path uses the mode's viewpoint, with caching in virtual mode. A repository path is
      // always stat-ed directly and is not cached here.
      ARPath repositoryPath = parseRepositoryPath( sMixedPath );
      if( repositoryPath == null ) {
        File file = new File( sMixedPath );
        status = getFileStatus( file, bBackingStreamStatus );
      }
      else {
        ARStat stat = new ARStat( this, repositoryPath );
        status = stat.getStatus();
      }

      // check if file is controlled
      bResult = ARUtil.isControlledStatus( status, bBackingStreamStatus );
    }
    catch( SourceControlException e ) {
      // file isn't controlled
      bResult = false;
    }
    log( "isControlled", sMixedPath, bResult ); //$NON-NLS-1$
    return bResult;
  }

  @Override
  protected FilesStatuses doGetStatus( final File[] aFiles, IProgressMonitor monitor ) throws SourceControlException, InterruptedException
  {
    // The result starts empty and is returned even on an I/O failure. In that case it holds only
    // the packs finished before the failure.
    final FilesStatuses result = new FilesStatuses();
    if( aFiles.length == 0 ) {
      return result;
    }

    ProgressWrapper progress = new ProgressWrapper( monitor, this, 6, aFiles.length );

    // decide which backing stream status use
    ARRepositoryProperties props = (ARRepositoryProperties)getProperties();
    // The same viewpoint flag is passed to every pack, so all statuses in one call come from one
    // viewpoint.
    boolean bBackingStreamStatus = props.isVirtualVersionsMode();

    try {
      // group files by workspace
      Map<String, List<File>> workspaceGroups = groupByWorkspaceLocations( aFiles );

      // process files from each workspace
      for( Entry<String, List<File>> group : workspaceGroups.entrySet() ) {
        String sRunDir = group.getKey();
        List<File> workspaceFiles = group.getValue();
        File[] aWorkspaceFiles = workspaceFiles.toArray( new File[ workspaceFiles.size() ] );

        GroupedFileArrayIterator it = new GroupedFileArrayIterator( aWorkspaceFiles );
        it.setGroupByParentDir( false );
        it.setCharLimit( -1 );
        it.setFileLimit( MAX_REQUEST_PATHS );

        while( it.hasNext() ) {
          File[] aRequestArray = it.next();
          progress.checkCancel();
          progress.startWork( aRequestArray.length ); // each pack of files means one progress

          // Each pack holds files of one workspace and is stat-ed from that workspace's root
          // directory.
          FilesStatuses statuses = processFilesPack( aRequestArray, sRunDir, bBackingStreamStatus );

          result.addAll( statuses );
          progress.finishWork();
        }
      }

      return result;
    }
    catch( IOException e ) {
      // I/O failures from building the batch command end the loop; remaining workspaces and packs
      // are skipped.
      Logger.getLogger().warn( e );
      return result;
    }
    finally {
      progress.done();
    }
  }

  /**
   * Get workspace statuses for files from single workspace
   *
   * @param aRequestArray array of files, each file in pack should belong to the same workspace
   * @param sRunDir directory with filtered files
   * @param bBackingStreamStatus the viewpoint (either real version or virtual version)
   * @throws SourceControlException in case of problems during stat command execution
   */
  private FilesStatuses processFilesPack( File[] aRequestArray, String sRunDir, boolean bBackingStreamStatus ) throws SourceControlException, IOException
  {
    // process files in order
    FilesStatuses statuses = new FilesStatuses();
    // First pass: stat every file from the chosen viewpoint. In virtual mode this also fills the
    // backing-status cache.
    Map<File, ARStat.Status> statusMap = getFilesStatuses( aRequestArray, sRunDir, bBackingStreamStatus );
    for( Iterator iterator = statusMap.entrySet().iterator(); iterator.hasNext(); ) {
      Entry<File, ARStat.Status> entry = (Entry)iterator.next();
      File file = entry.getKey();
      ARStat.Status status = entry.getValue();

      ARFileStatus fileStatus = toFileStatus( file, status, bBackingStreamStatus );
      statuses.addStatus( file, fileStatus );
    }

    // In virtual mode a backing-stream status does not show local edits. Controlled files are
    // therefore stat-ed again from the workspace viewpoint. For example, a file whose workspace
    // stat shows "(modified)" is re-recorded as controlled and modified, not ignored, and keeps
    // the working revision from the first pass.
    if( bBackingStreamStatus ) {
      List<File> controlled = statuses.getControlled();
      if( !controlled.isEmpty() ) {
        File[] aControlled = controlled.toArray( new File[ controlled.size() ] );

        // get real file statuses for all controlled files
        Map<File, Status> localStatuses = getFilesStatuses( aControlled, sRunDir, false );

        for( File file : aControlled ) {
          // A file missing from the second map gets null here, which isModifiedStatus treats as
          // not modified.
          boolean bModified = isModifiedStatus( localStatuses.get( file ) );
          if( bModified ) {
            // update status for local file
            ARFileStatus oldStatus = (ARFileStatus)statuses.getStatus( file );
            statuses.addStatus( file, new ARFileStatus( true, true, false, oldStatus.getWorkingRevision() ) );
          }
        }
      }
    }

    return statuses;
  }

  /**
   * Cases: a regular file with no status is uncontrolled and ignored. An uncontrolled path whose
   * status contains "(excluded)" is ignored. A controlled path gets a modified flag and a working
   * revision resolved from the same status.
   */
  private ARFileStatus toFileStatus( File file, ARStat.Status status, boolean bBackingStreamStatus ) throws SourceControlException
  {
    // status for controlled file
    boolean bControlled = ARUtil.isControlledStatus( status, bBackingStreamStatus );
    // Overrides whatever isControlledStatus answered for a null status, but only for regular
    // files.
    if( status == null && file.isFile() ) {
      bControlled = false;
    }
    boolean bModified, bIgnored;
    if( bControlled ) {
      // modified status
      bModified = isModifiedStatus( status );
      bIgnored = false;
    }
    else {
      bModified = false;
      boolean bNotExisting = status == null;
      // When status is null the or-expression stops before hasStatus, so the null is never
      // dereferenced.
      boolean bExcluded = bNotExisting || status.hasStatus( "(excluded)" ); //$NON-NLS-1$
      bIgnored = bExcluded;
    }
    // The working revision is resolved only for controlled files; uncontrolled ones carry null.
    String sWorkRev = bControlled ? getWorkingRevisionFromStatus( file, status, bBackingStreamStatus ) : null;

    return new ARFileStatus( bControlled, bModified, bIgnored, sWorkRev );
  }

  @Override
  protected boolean doIsEditable( String sLocalPath ) throws SourceControlException
  {
    File file = new File( sLocalPath );

    // Only workspaces with exclusive locking or a required anchor restrict editing. In any other
    // workspace every file counts as editable without a stat call.
    ARShowWorkspaces.ARWorkspaceInfo info = _workspaces.getWorkspaceInfo( file );
    if( info == null ) {
      throw new SourceControlException( "Path is not associated with a workspace: " + sLocalPath ); //$NON-NLS-1$
    }

    boolean bEditable = true;
    if( info.isExclusiveLocking() || info.isAnchorRequired() ) {
      // get file status (always from workspace view point)
      ARStat.Status status = getFileStatus( file, false );

      // check if file is member or external
      bEditable = status.hasStatus( "(member)" ) || status.hasStatus( "(external)" ); //$NON-NLS-1$//$NON-NLS-2$
    }
    log( "isEditable", sLocalPath, bEditable ); //$NON-NLS-1$
    return bEditable;
  }

  protected boolean doIsModified( String sLocalPath ) throws SourceControlException
  {
    File file = new File( sLocalPath );
    if( !file.isFile() ) {
      throw new SourceControlException( "File or directory doesn't exists: " + sLocalPath ); //$NON-NLS-1$
    }

    // get file status (always from workspace view point)
    ARStat.Status status = getFileStatus( file, false );

    // check if file is modified
    boolean bModified = isModifiedStatus( status );
    log( "isModified", sLocalPath, bModified );
    return bModified;
  }

  @Override
  protected String[] doListFiles( String sMixedPath, boolean bRecursive ) throws SourceControlException
  {
    // A local path is converted without the element id, then re-parsed into an ARPath so both
    // kinds of input reach the files command in one form.
    ARPath path = parseRepositoryPath( sMixedPath );
    if( path == null ) {
      path = parseRepositoryPath( doGetRepositoryPath( sMixedPath, false ) );
    }

    if( path == null ) {
      throw new SourceControlException( "Unable to determine repository for path: " + sMixedPath ); //$NON-NLS-1$
    }

    ARFiles cmd = new ARFiles( this, path, bRecursive, false );
    // The command's string list is returned as an array of the same length and order.
    List<String> files = cmd.listFiles();
    log( "listFiles", sMixedPath, files.size() ); //$NON-NLS-1$
    return files.toArray( new String[ files.size() ] );
  }

  @Override
  protected ListFilesResult[] doListFilesFull( IRepositoryPath path ) throws SourceControlException
  {
    // Lists only the direct children and reports every entry as a file, whatever its real kind.
    String[] asPaths = doListFiles( path.toExternalForm(), false );
    ListFilesResult[] result = new ListFilesResult[ asPaths.length ];
    for( int i = 0; i < result.length; i++ ) {
      result[ i ] = ListFilesResult.createFile( asPaths[ i ] );
    }
    return result;
  }

  @Override
  protected void doRemove( String sLocalPath, String sComment ) throws SourceControlException
  {
    File file = new File( sLocalPath );
    // A path that does not exist is silently skipped. Otherwise the element is defuncted and the
    // removal is then promoted with the same comment.
    if( file.exists() ) {
      // execute defunct command
      ARDefunct defCmd = new ARDefunct( this, file, sComment );
      defCmd.executeCommand();

      // execute promote command
      ARPromoteFile cmd = new ARPromoteFile( this, file, false, sComment );
      cmd.executeCommand();
    }
  }

  @Override
  protected void doSetEditable( String sLocalPath, String sComment ) throws SourceControlException
  {
    log( "setEditable", new String[]{ sLocalPath, sComment } );
    File file = new File( sLocalPath );

    // get workspace info
    ARWorkspaceInfo info = _workspaces.getWorkspaceInfo( file );
    if( info == null ) {
      throw new SourceControlException( "Path is not associated with a workspace: " + sLocalPath ); //$NON-NLS-1$
    }

    // Editing needs an action only in workspaces that demand an anchor or exclusive locking. A
    // file that is not yet a member is anchored with the comment; other cases do nothing.
    if( info.isAnchorRequired() || info.isExclusiveLocking() ) {
      // check if file is a member
      ARStat.Status status = getFileStatus( file, false );

      if( !status.hasStatus( "(member)" ) ) { //$NON-NLS-1$
        // anchor file
        ARAnchor cmd = new ARAnchor( this, file, sComment );
        cmd.executeCommand();
      }
    }
  }

  @Override
  protected void doRevert( String sLocalFile ) throws SourceControlException
  {
    // Reverting is a purge with an empty comment, which discards the workspace's change to the
    // file.
    log( "revert", sLocalFile ); //$NON-NLS-1$
    File file = new File( sLocalFile );

    // purge file
    ARPurge cmd = new ARPurge( this, file, "" ); //$NON-NLS-1$
    cmd.executeCommand();
  }

  @Override
  protected void doUpdate( String sLocalPath, boolean bOverwriteLocalModifications ) throws SourceControlException
  {
    // Runs populate, then update, then (for regular files when overwriting) purge. Each step's
    // failure is logged with its message only and the next step still runs, so command errors
    // never reach the caller.
    log( "update", sLocalPath ); //$NON-NLS-1$
    File file = new File( sLocalPath );

    // populate
    try {
      ARPopulate cmd = new ARPopulate( this, file, bOverwriteLocalModifications );
      cmd.executeCommand();
    }
    catch( SourceControlException e ) {
      Logger.getLogger().warn( e.getMessage() );
    }

    // update path
    try {
      ARUpdate cmd = new ARUpdate( this, file );
      cmd.executeCommand();
    }
    catch( SourceControlException e ) {
      Logger.getLogger().warn( e.getMessage() );
    }

    // purge file
    if( bOverwriteLocalModifications && file.isFile() ) {
      try {
        ARPurge cmd = new ARPurge( this, file, "" ); //$NON-NLS-1$
        cmd.executeCommand();
      }
      catch( SourceControlException e ) {
        Logger.getLogger().warn( e.getMessage() );
      }
    }
  }

  @Override
  protected void doUpdateToStream( String sRepositoryPath, String sRevision, OutputStream out ) throws SourceControlException
  {
    log( "updateToStream", new String[]{ sRepositoryPath, sRevision } );

    // Only repository paths are accepted. The element id is filled in before the path string is
    // rebuilt, so both the history lookup and the cat use the patched path.
    ARPath path = parseRepositoryPath( sRepositoryPath );
    if( path == null ) {
      throw new SourceControlException( INVALID_REPOSITORY_PATH_MSG + sRepositoryPath );
    }

    patchPathWithElementId( path );
    sRepositoryPath = path.toString();

    // An empty revision means the newest version. That is the first revision on the path's own
    // stream branch or, when the branch has no entries, the first revision of the head list.
    if( UString.isEmpty( sRevision ) ) { // HEAD
      HistoryTree tree = getHistory( sRepositoryPath );

      // get version from the last commit on given stream
      String sStream = path.getStream();
      // The history tree is cast to ARHistoryTree, so getHistory must return this plugin's tree
      // type for repository paths.
      List<Revision> branchHistory = ((ARHistoryTree)tree).getBranch( this, sStream );
      if( !branchHistory.isEmpty() ) {
        Revision lastRev = branchHistory.get( 0 ); // take the recent revision
        sRevision = lastRev.getName();
      }
      else {
        List<Revision> head = tree.getHead();
        if( head.isEmpty() ) {
          throw new SourceControlException( "Cannot get history for path: " + sRepositoryPath ); //$NON-NLS-1$
        }

        // take the recent revision
        Revision headRev = head.get( 0 );
        sRevision = headRev.getName();
      }
    }

    // stream file content to output
    ARCat catCmd = new ARCat( this, path, sRevision );
    // The content is copied fully into out. An I/O failure during the copy is wrapped as a
    // SourceControlException.
    InputStream content = catCmd.getFileContent();
    try {
      IOUtils.copy( content, out );
    }
    catch( IOException e ) {
      throw new SourceControlException( e );
    }
  }

  @Override
  protected List<Change> doCompareWithBranch( File dir, String sTargetBranch, IProgressMonitor monitor ) throws SourceControlException, InterruptedException
  {
    // The whole comparison counts as a single unit of progress and is checked for cancellation
    // before and after the stream diff.
    ProgressWrapper progress = new ProgressWrapper( monitor, this, 7, 1 );
    progress.checkCancel();
    progress.startWork( 1 ); // one command

    try {
      String sWorkingBranch = getBranchName( dir );

      // get default target branch for current working branch
      if( UString.isEmpty( sTargetBranch ) ) {
        sTargetBranch = getDefaultIntegrationStream( sWorkingBranch );
        if( UString.isEmpty( sTargetBranch ) ) {
          throw new ExplainedSourceControlException( NLS.getFormatted( Messages.CANNOT_FIND_PARENT_STREAM, sWorkingBranch ) );
        }
      }

      // directory repository info
      ARWorkspaceInfo wsInfo = _workspaces.getWorkspaceInfo( dir );
      String sDepot = wsInfo.getDepotName();

      // compare working branch to target branch
      ARDiffStreams diff = new ARDiffStreams( this, sTargetBranch, sWorkingBranch );
      List<ARDiffChange> diffChanges = diff.getChanges();

      progress.checkCancel();

      // filter changes by currently open directory
      List<Change> result = new ArrayList<Change>( diffChanges.size() );
      for( ARDiffChange diffChange : diffChanges ) {
        ARPath pathAfter = diffChange.getPathAfter();
        // Each change's after-path is mapped into this workspace. The change is kept only when
        // that file lies strictly below dir and createChange can resolve a version after the
        // change.
        File localFile = findLocalFile( pathAfter, wsInfo );
        if( isParent( dir, localFile ) ) {
          Change change = createChange( diffChange, localFile, sDepot );
          if( change != null ) {
            result.add( change );
          }
        }
      }

      progress.finishWork();
      return result;
    }
    finally {
      progress.done();
    }
  }

  /**
   * Gives other code the same stream cache instance used here, so lookups and resets are shared
   * with this object.
   */
  public ARStreamsCache getStreamsCache()
  {
    return _streams;
  }

  public ARWorkspacesCache getWorkspacesCache()
  {
    return _workspaces;
  }

  @Override
  public void resetCache()
  {
    // Clears this object's three caches together with the caches reached through the static
    // resetCache calls on ARDiffStreams and ARRepositoryRecognizer.
    super.resetCache();
    _streams.resetCache();
    _workspaces.resetCache();
    _backStatusCache.clear();
    ARDiffStreams.resetCache();
    ARRepositoryRecognizer.resetCache();
  }

  @Override
  protected void resetCache( String sLocalPath )
  {
    super.resetCache( sLocalPath );
    // Drops only the backing-stream status stored for that path.
    _backStatusCache.removeEntry( sLocalPath, true );
  }

  @Override
  public boolean isUseAnnotateToComputeChangedLines()
  {
    // Reports true, so callers are told to compute changed lines from annotations for this source
    // control.
    return true;
  }

  // : Utilities :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

  private boolean isModifiedStatus( ARStat.Status status )
  {
    // A null status, as produced for files missing from a stat result, counts as unmodified.
    if( status == null ) {
      return false;
    }

    // modified status
    ARRepositoryProperties props = (ARRepositoryProperties)getProperties();
    // In virtual mode a kept file also counts as modified, since its kept version differs from the
    // backing stream. In workspace mode only "(modified)" counts.
    if( props.isVirtualVersionsMode() ) {
      if( !status.hasStatus( "(modified)" ) && !status.hasStatus( "(kept)" ) ) { //$NON-NLS-1$//$NON-NLS-2$
        return false;
      }
    }
    else {
      if( !status.hasStatus( "(modified)" ) ) { //$NON-NLS-1$
        return false;
      }
    }
    return true;
  }

  /**
   * Strict ancestor test using File.equals along the parent chain. For example, /w/src holds
   * /w/src/a/B.java, but not /w/src itself. Both files need the same path form, absolute or
   * relative, for equals to match.
   */
  private static boolean isParent( File parent, File potentialChild )
  {
    File currentParent = null;
    while( ( currentParent = potentialChild.getParentFile() ) != null ) {
      if( parent.equals( currentParent ) ) {
        return true;
      }
      potentialChild = currentParent;
    }
    return false;
  }

  /**
   * Returns null when no local workspace can be found for the path's stream.
   */
  private File findLocalFile( ARPath path ) throws SourceControlException
  {
    ARWorkspaceInfo wsInfo = findLocalWorkspace( path.getStream() );
    if( wsInfo == null ) {
      return null;
    }
    return findLocalFile( path, wsInfo );
  }

  /**
   * Joins the workspace root and the depot-relative path without checking whether the file exists.
   */
  private static File findLocalFile( ARPath path, ARWorkspaceInfo wsInfo )
  {
    String sWSRoot = wsInfo.getLocalPath();
    String sRelativePath = path.getRelativePath();
    return new File( sWSRoot, sRelativePath );
  }

  /**
   * A stream that is itself a workspace is looked up by name. For any other stream, its workspaces
   * are tried in order and the first one whose local directory exists wins. If none has an
   * existing directory, the last lookup's result, possibly null, is returned.
   */
  private ARWorkspaceInfo findLocalWorkspace( String sStream ) throws SourceControlException
  {
    ARStreamInfo streamInfo = _streams.getStreamInfo( sStream );
    if( streamInfo == null ) {
      Logger.getLogger().warn( "Cannot find stream info: " + sStream );
      return null;
    }

    ARWorkspaceInfo wInfo = null;
    if( !streamInfo.isWorkspace() ) {
      ARStreamInfo[] aWorkspaces = _streams.getWorkspaceStreams( streamInfo );
      if( aWorkspaces == null ) {
        Logger.getLogger().warn( "No workspaces found for stream: " + streamInfo.getName() );
        return null;
      }

      // get workspace info - update caches only for first workspace
      boolean bDoUpdateCache = true;
      for( ARStreamInfo aWorkspace : aWorkspaces ) {
        // Only the first lookup may refresh the workspace cache; later ones read the cache alone,
        // so scanning many workspaces costs at most one refresh.
        wInfo = _workspaces.getWorkspaceForName( aWorkspace.getName(), bDoUpdateCache );
        if( wInfo != null ) {
          String sLocalPath = wInfo.getLocalPath();
          // check if workspace's local path exists
          File dir = new File( sLocalPath );
          if( dir.isDirectory() ) {
            return wInfo;
          }
        }
        // update caches only for first workspace
        bDoUpdateCache = false;
      }
    }
    else {
      wInfo = _workspaces.getWorkspaceForName( sStream );
    }
    return wInfo;
  }

  private ARPath parseRepositoryPath( String sRepositoryPath )
  {
    ARRepositoryProperties properties = (ARRepositoryProperties)getProperties();
    // The default stream lets a path without an explicit stream still resolve. Callers treat a
    // null result as "not a repository path".
    return ARPath.parse( sRepositoryPath, properties.getDefaultStream() );
  }

  private int getElementId( File file ) throws SourceControlException
  {
    // Always uses the backing viewpoint and its cache. A missing status gives -1, the same "no id"
    // marker used when the id is not requested.
    ARStat.Status status = getFileStatus( file, true ); // always check backing stream status
    return status != null ? status.getElementId() : -1;
  }

  private void patchPathWithElementId( ARPath path )
  {
    // Any id above zero counts as already known, so the stat lookup runs only for 0 or -1.
    if( path.getElementId() > 0 )
      return;

    Logger.getLogger().info( "Looking for element identifier..." ); //$NON-NLS-1$

    ARStat cmd = new ARStat( this, path );
    try {
      ARStat.Status status = cmd.getStatus();
      if( status != null ) {
        Logger.getLogger().info( "Found element id: " + status.getElementId() ); //$NON-NLS-1$
        path.setElementId( status.getElementId() );
      }
    }
    catch( SourceControlException e ) {
      Logger.getLogger().warn( e.getMessage() );
    }
  }

  /**
   * Only backing-stream results are cached, and only when non-null. A workspace-viewpoint request
   * always runs stat, so it reflects local edits at once.
   */
  private ARStat.Status getFileStatus( File file, boolean bBackingStream ) throws SourceControlException
  {
    // does not cache status for workspace stream mode
    if( bBackingStream ) {
      Object cached = _backStatusCache.getFromCache( file );
      // The instanceof test also rejects a missing or null entry, so such an entry is treated as a
      // cache miss.
      if( cached instanceof ARStat.Status ) {
        return (ARStat.Status)cached;
      }
    }

    // execute stat command
    ARStat statCmd = new ARStat( this, file, bBackingStream );
    ARStat.Status result = statCmd.getStatus();

    // add backing stream status to cache
    if( bBackingStream && result != null ) {
      _backStatusCache.addToCache( file, result );
    }
    return result;
  }

  /**
   * Uses the same backing cache as getFileStatus, keyed by the ARPath instead of a File.
   */
  private ARStat.Status getPathStatus( ARPath path ) throws SourceControlException
  {
    // returns statuses from backing stream only
    Object cached = _backStatusCache.getFromCache( path );
    if( cached instanceof ARStat.Status ) {
      return (ARStat.Status)cached;
    }

    ARStat stat = new ARStat( this, path );
    ARStat.Status result = stat.getStatus();

    if( result != null ) {
      _backStatusCache.addToCache( path, result );
    }

    return result;
  }

  private HistoryTree getHistoryImpl( File file ) throws SourceControlException
  {
    // execute history command
    ARHistory historyCmd = new ARHistory( this, file );
    return historyCmd.getHistoryTree();
  }

  /**
   * Get status for array of files - fills backing status cache
   */
  private Map<File, ARStat.Status> getFilesStatuses( File[] aFiles, String sWorkingDir, boolean bBackingStream ) throws SourceControlException, IOException
  {
    ARStat statCmd = new ARStat( this, aFiles, sWorkingDir, bBackingStream );
    Map<File, ARStat.Status> result = statCmd.getStatusMap();

    // add statuses to cache
    if( bBackingStream ) {
      // add to backing status cache
      for( Entry<File, ARStat.Status> entry : result.entrySet() ) {
        _backStatusCache.addToCache( entry.getKey(), entry.getValue() );
      }
    }
    return result;
  }

  /**
   * Collects regular files depth-first into output; directories themselves are not added. A child
   * that is not a regular file is recursed into, and list() returning null ends that branch
   * quietly.
   */
  private static void listFilesRecursive( File rootDir, List<File> output )
  {
    String[] aChildren = rootDir.list();
    if( aChildren == null ) {
      return;
    }
    for( String element : aChildren ) {
      File child = new File( rootDir, element );
      if( child.isFile() ) {
        output.add( child );
      }
      else {
        listFilesRecursive( child, output );
      }
    }
  }

  /**
   * Groups files by workspaces
   *
   * @throws SourceControlException if workspace run dir isn't known
   */
  private Map<String, List<File>> groupByWorkspaceLocations( File[] aFiles ) throws SourceControlException
  {
    // Keys are workspace root paths and each list keeps the input order. Iteration order over
    // workspaces is not defined because a HashMap is used.
    Map<String, List<File>> workspaceFiles = new HashMap<String, List<File>>();

    for( File file : aFiles ) {
      ARWorkspaceInfo info = _workspaces.getWorkspaceInfo( file );
      // Files outside every workspace are logged and left out, so callers never see them in any
      // group.
      if( info == null ) {
        // skip files that are not contained in any workspace
        Logger.getLogger().warn( "Path is not associated with a workspace: " + file.getAbsolutePath() ); //$NON-NLS-1$
      }
      else {
        String sWSPath = info.getLocalPath();
        List<File> wsFiles = workspaceFiles.get( sWSPath );
        if( wsFiles == null ) {
          wsFiles = new ArrayList<File>( aFiles.length );
          workspaceFiles.put( sWSPath, wsFiles );
        }
        wsFiles.add( file );
      }
    }

    return workspaceFiles;
  }

  /**
   * Returns null, so the change is dropped, when no version after the change can be found or a
   * lookup fails. Versions are reported as named versions within the depot.
   */
  private Change createChange( ARDiffChange diffChange, File localFile, String sDepot )
  {
    String sVersionBefore = diffChange.getVersionBefore();
    String sVersionAfter = diffChange.getVersionAfter();

    try {
      // try to get element versions for deleted resources
      if( diffChange.getChangeType() == ChangeType.Deleted ) {
        if( sVersionBefore == null ) {
          ARStat.Status status = getPathStatus( diffChange.getPathBefore() );
          sVersionBefore = status != null ? status.getRealVersion() : null;
        }
        if( sVersionAfter == null ) {
          ARStat.Status status = getPathStatus( diffChange.getPathAfter() );
          if( status != null && status.hasStatus( "(defunct)" ) ) { //$NON-NLS-1$
            sVersionAfter = status.getRealVersion();
          }
        }
      }

      // do not create change when there is no revision
      if( sVersionAfter == null ) {
        return null;
      }

      // get named version
      String sNamedVersionBofore = sVersionBefore != null ? ARUtil.getNamedVersion( sVersionBefore, sDepot, _streams ) : null;
      String sNamedVersionAfter = ARUtil.getNamedVersion( sVersionAfter, sDepot, _streams );
      return new Change( localFile, diffChange.getChangeType(), diffChange.getPathBefore(), sNamedVersionBofore, diffChange.getPathAfter(), sNamedVersionAfter );
    }
    catch( SourceControlException e ) {
      Logger.getLogger().warn( e );
      return null;
    }
  }

  /**
   * Accepts a stream name or a workspace name and returns the name of its parent stream within the
   * same depot, or null when the name or its parent is unknown.
   */
  public String getDefaultIntegrationStream( String sCurrentStream ) throws SourceControlException
  {
    // find stream for stream's path
    int currentId = -1;
    String sDepot = null;
    ARStreamInfo streamInfo = _streams.getStreamInfo( sCurrentStream );
    if( streamInfo != null ) {
      currentId = streamInfo.getId();
      sDepot = streamInfo.getDepot();
    }
    else {
      // try to find workspace with this name
      ARWorkspaceInfo workspaceInfo = _workspaces.getWorkspaceForName( sCurrentStream );
      if( workspaceInfo != null ) {
        currentId = workspaceInfo.getId();
        sDepot = workspaceInfo.getDepotName();
      }
      else {
        return null;
      }
    }

    // get parent stream info
    ARStreamInfo parentInfo = _streams.getParentStream( sDepot, currentId, true );
    return parentInfo != null ? parentInfo.getName() : null;
  }

  @Override
  protected String doGetBranchName( File file ) throws SourceControlException
  {
    // directory repository info
    ARWorkspaceInfo wsInfo = _workspaces.getWorkspaceInfo( file );
    if( wsInfo == null ) {
      throw new SourceControlException( "Path is not associated with a workspace: " + file.getAbsolutePath() ); //$NON-NLS-1$
    }

    // get parent stream in "backing stream" mode
    ARRepositoryProperties props = (ARRepositoryProperties)getProperties();
    boolean bBackingStream = props.isVirtualVersionsMode();

    // The branch is the workspace name in workspace mode and the backing (parent) stream's name in
    // virtual versions mode, matching the stream used by doGetRepositoryPath.
    String sWorkingBranch = wsInfo.getName();
    if( bBackingStream ) {
      // get working branch name
      ARStreamInfo parentStream = _streams.getParentStream( wsInfo.getDepotName(), wsInfo.getId() );
      if( parentStream == null ) {
        throw new SourceControlException( "No parent stream info for workspace: " + wsInfo.getId() ); //$NON-NLS-1$
      }
      sWorkingBranch = parentStream.getName();
    }

    return sWorkingBranch;
  }

  // : Internal constants ::::::::::::::::::::::::::::::::::::::::::::::::::::::

  private static final int MAX_REQUEST_PATHS = 300; // maximum number of paths passed to one command

  private static final String NOT_WORKSPACE_PATH_MSG = "Path is not associated with a workspace: ";

  /**
   * Prefix of the error message thrown by doUpdateToStream when its argument does not parse as a
   * repository path.
   */
  private static final String INVALID_REPOSITORY_PATH_MSG = "Invalid repository path: ";

  private static final String FILE_NOT_EXISTS_MSG = "File or directory doesn't exists: ";

  /**
   * Prefix of the error message thrown by doGetAnnotations when no revision exists for the
   * requested date; the date is appended.
   */
  private static final String NO_REVISION_FOR_DATE = "Cannot find revision for given date: ";
}
