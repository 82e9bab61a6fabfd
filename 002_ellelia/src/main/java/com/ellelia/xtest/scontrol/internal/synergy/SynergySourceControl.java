/*
 * Runs source-control operations through the ccm command-line client: each operation builds a ccm
 * argument list, runs it as a CCMCommand or one of its helper subclasses, and parses the output
 * into statuses, histories, diffs or annotations. Every command gets a copy of the process
 * environment whose CCM_ADDR entry is set to the current session address. So checkSession, which
 * sets _session, has to run before setEnvironment. The session comes either from an inherited
 * CCM_ADDR or from CCMStart, and started sessions are shared across instances in a static map and
 * expire after six hours. Per-path info results are cached, and each mutating command drops the
 * affected entry so the next query runs ccm again.
 */
package com.ellelia.xtest.scontrol.internal.synergy;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.nativecode.NativeCodeException;
import com.ellelia.xtest.common.nativecode.NativeEnvironment;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.AbstractSourceControl;
import com.ellelia.xtest.scontrol.AnnotateCalculator;
import com.ellelia.xtest.scontrol.FileStatus;
import com.ellelia.xtest.scontrol.FullFileStatus;
import com.ellelia.xtest.scontrol.GroupedFileArrayIterator;
import com.ellelia.xtest.scontrol.GroupedPathArrayIterator;
import com.ellelia.xtest.scontrol.ProgressWrapper;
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
import com.ellelia.xtest.scontrol.api.extensions.ExplainedSourceControlException;
import com.ellelia.xtest.scontrol.internal.ccvs.CVSUtil;
import com.ellelia.xtest.scontrol.internal.synergy.cmd.CCMCommand;
import com.ellelia.xtest.scontrol.internal.synergy.cmd.CCMDiff;
import com.ellelia.xtest.scontrol.internal.synergy.cmd.CCMHistory;
import com.ellelia.xtest.scontrol.internal.synergy.cmd.CCMInfo;
import com.ellelia.xtest.scontrol.internal.synergy.cmd.CCMList;
import com.ellelia.xtest.scontrol.internal.synergy.cmd.CCMStart;
import com.ellelia.xtest.scontrol.internal.synergy.cmd.CCMWorkArea;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SynergySourceControl extends AbstractSourceControl {

  /**
   * Environment captured once per instance. setEnvironment derives every command's environment
   * from it, and getSessionFromEnvironment looks in it for an inherited CCM_ADDR. It is an empty
   * array when the native lookup fails.
   */
  private final String[] _asEnvironment = getNewEnvironment();

  /**
   * Static cache from project spec to work area directory, shared by every instance and filled
   * only by getWorkArea. Neither resetCache variant clears it.
   */
  private static final Map<String, String> WORKING_AREAS_MAP = new HashMap<String, String>();
  /**
   * Sessions started by startNewSession, at most one per repository description, shared by all
   * instances. stopSession removes entries, and shutdown stops every session in the map, including
   * those started by other instances.
   */
  private static final Map<RepositoryDescription, Session> STARTED_SESSIONS = new HashMap<RepositoryDescription, Session>();
  /**
   * Session for this instance. checkSession sets it to an inherited external session or to one
   * taken from STARTED_SESSIONS, and setEnvironment dereferences it.
   */
  private Session _session = null;
  /**
   * Separator between object name and version in ccm specs. getDelimiter fills it once, and it
   * falls back to "-".
   */
  private String _sDelimiter = null;
  /**
   * CCMInfo.Info results keyed by path string. getInfo and getInfoMap fill it, and setEditable,
   * revert, checkin, update and addImpl remove entries after running their command.
   */
  private final AbstractSourceControlCache _infoCache;
  /**
   * 6 * 60 * 60 * 1000 = 21,600,000 ms, which is six hours. It applies only to sessions started
   * here, because external sessions carry timestamp -1 and never expire.
   */
  private static final long SESSION_EXPIRATION_TIME = 6 * 60 * 60
      * 1000 ;
  private static final String PROJECT_SPEC_PARAM = "-p";
  /**
   * Environment variable that carries the session address. patchEnvironment replaces every
   * occurrence of it with the current address.
   */
  private static final String CCM_ADDR_ENV = "CCM_ADDR";

  public SynergySourceControl( RepositoryDescription description, IScmPreferences preferences ) {
    super( description, preferences );
    _infoCache = SourceControlCacheUtil.newCache( this, preferences.getContext(), "ccm_info" );
  }

  @Override
  public void resetCache() {
    super.resetCache();
    // Clears the whole info cache in addition to the base class state, so every path's info is
    // read from ccm again.
    _infoCache.clear();
  }

  @Override
  protected void resetCache( String sLocalPath ) {
    super.resetCache( sLocalPath );
    // Even for a single path the entire info cache is cleared, not only the entry for sLocalPath.
    _infoCache.clear();
  }

  @Override
  protected void doCheckConnection() throws SourceControlException {
    // Checking the connection means starting a session or reusing an unexpired cached one. A
    // failure arrives as ExplainedSourceControlException carrying the ccm message.
    startNewSession( true );
  }

  @Override
  public void shutdown() {
    super.shutdown();

    // The sessions are copied into a list first because stopSession removes entries from
    // STARTED_SESSIONS, and removing from the map while iterating over its own values would throw
    // ConcurrentModificationException.
    Collection<Session> sessions = new ArrayList<Session>( STARTED_SESSIONS.values() );
    for( Session session : sessions ) {
      stopSession( session );
    }
  }

  @Override
  protected boolean doIsControlled( String sPath ) throws SourceControlException {
    // getInfo never returns null: when ccm knows nothing about the path it returns an empty info.
    // A path without info still counts as controlled if a work area id file exists directly inside
    // it, which is the case for a work area directory itself.
    CCMInfo.Info info = getInfo( sPath );
    boolean bControlled = !info.isEmpty();
    if( !bControlled ) {
      File waidFile = new File( sPath, SynergyUtil.getWaidFileName() );
      if( waidFile.isFile() ) {
        bControlled = true;
      }
    }

    log( "isControlled", sPath, bControlled );
    return bControlled;
  }

  protected boolean doIsModified( String sPath ) throws SourceControlException {
    CCMInfo.Info info = getInfo( sPath );
    // Outside web mode this uses the info's modified flag; in web mode it may run a diff, so it
    // can be much slower.
    boolean bModified = isModified( new File( sPath ), info );
    log( "isModified", sPath, bModified );
    return bModified;
  }

  @Override
  protected FilesStatuses doGetStatus( File[] aFiles, IProgressMonitor progress )
      throws SourceControlException, InterruptedException {
    FilesStatuses result = new FilesStatuses();
    ProgressWrapper progressWrapper = new ProgressWrapper( progress, this, 6, aFiles.length );

    Map<File, CCMInfo.Info> infosMap = null;
    try {
      // When the batch info query fails, the failure is only logged and every file ends up
      // reported as not controlled. ExplainedSourceControlException, such as a failure to start a
      // session, is rethrown so the user sees it.
      infosMap = getInfoMap( aFiles, progressWrapper );
    }
    catch( SourceControlException sce ) {
      if( sce instanceof ExplainedSourceControlException ) {
        throw sce;
      }
      Logger.getLogger().warn( sce );
      infosMap = new HashMap<File, CCMInfo.Info>();
    }

    for( File file : aFiles ) {
      progressWrapper.checkCancel();

      // A file missing from the map, or present with empty info, is reported as
      // FileStatus.NOT_CONTROLLED.
      CCMInfo.Info info = infosMap.get( file );
      if( info != null && !info.isEmpty() ) {
        boolean bModified = isModified( file, info );
        // The revision is computed from the info without another ccm call. When it is null, the
        // status carries no revision.
        String sWorkingRev = getWorkingRevision( info );
        IFileStatus status = sWorkingRev != null
            ? new FullFileStatus( true, bModified, sWorkingRev )
            : new FileStatus( true, bModified );
        result.addStatus( file, status );
      }
      else {
        result.addStatus( file, FileStatus.NOT_CONTROLLED );
      }
    }
    return result;
  }

  private boolean isModified( File file, CCMInfo.Info info ) throws SourceControlException {
    // In web mode the info's modified flag is not consulted. Only an existing, checked out file
    // can count as modified, and only when diff, which goes through the base class to doDiff,
    // returns at least one difference.
    if( !isWebMode() ) {
      return info.isModified();
    }
    if( file.exists() && info.isCheckedOut() ) {
      List<Difference> diffs = diff( file );
      if( diffs.size() > 0 ) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected File[] doExcludeIgnored( File[] aLocalPaths, IProgressMonitor progress )
      throws SourceControlException, InterruptedException {
    List<File> accepted = new ArrayList<File>();
    final String sWaidFile = SynergyUtil.getWaidFileName();
    for( File aLocalPath : aLocalPaths ) {
      // Null entries and any file whose name matches the work area id file name, compared without
      // case, are dropped, so that metadata file never shows up as a controlled or unversioned
      // item.
      if( aLocalPath != null && !sWaidFile.equalsIgnoreCase( aLocalPath.getName() ) ) {
        accepted.add( aLocalPath );
      }
    }
    return accepted.toArray( new File[accepted.size()] );
  }

  @Override
  protected boolean doIsEditable( String sPath ) throws SourceControlException {
    CCMInfo.Info info = getInfo( sPath );
    boolean bCheckedOut = info.isCheckedOut();
    log( "isEditable", sPath, bCheckedOut );
    return bCheckedOut;
  }

  @Override
  protected String[] doListFiles( String sPath, boolean bRecursive ) throws SourceControlException {
    checkSession();
    File file = new File( sPath );
    // An absolute local path is first turned into a repository path; any other path is passed to
    // ccm list unchanged as a repository path.
    if( file.isAbsolute() ) {
      sPath = getRepositoryPath( sPath );
    }

    CCMList lsCmd = new CCMList( this, sPath, bRecursive );
    setEnvironment( lsCmd );
    List<CCMList.Entry> list = lsCmd.list();
    List<String> files = new ArrayList<String>( list.size() );
    for( CCMList.Entry entry : list ) {
      // Directories are skipped. Each file is returned in SynergyPath external form, which carries
      // its object spec and the session's delimiter so it can be resolved to an exact version
      // later.
      if( !entry.isDirectory() ) {
        String sRepositoryPath = SourceControlUtil.normalizeRepositoryPath( entry.getPath() );
        IRepositoryPath path = new SynergyPath( sRepositoryPath, entry.getSpec(), getDelimiter() );
        files.add( path.toExternalForm() );
      }
    }
    return files.toArray( new String[files.size()] );
  }

  @Override
  protected String doGetRepositoryPath( String sPath ) throws SourceControlException {

    String sRepositoryPath = "";

    File file = new File( sPath );
    // This must come before getWaidFile is used: it throws when no id file is found above the
    // path, so waidFile below is never null.
    String sProjectSpec = getProjectSpec( file );

    File waidFile = SynergyUtil.getWaidFile( file );

    String sFullPath = file.getPath();

    File waFile = waidFile.getParentFile();
    if( waFile == null ) {
      Logger.getLogger().warn( "Null parent for waid file" );
      return "";
    }

    String sWaDir = waFile.getParent();
    if( sWaDir == null ) {
      Logger.getLogger().warn( "Null parent for waid file directory" );
      return "";
    }

    // The repository path is the text of the full path after the work area's parent directory,
    // prefixed with the project spec. Example: with the id file inside /ws/proj, sWaDir is /ws, so
    // /ws/proj/src/A.java gives /proj/src/A.java, and with spec p-1 this becomes
    // p-1/proj/src/A.java before normalization.
    sRepositoryPath = sFullPath.substring( sWaDir.length() );
    sRepositoryPath = sProjectSpec + sRepositoryPath;
    sRepositoryPath = SourceControlUtil.normalizeRepositoryPath( sRepositoryPath );
    SynergyPath repositoryPath = new SynergyPath( sRepositoryPath );
    // For a regular file, a non-recursive ccm list must return exactly one entry, and that entry's
    // object spec is attached so the external form names the version. A directory keeps the bare
    // path.
    if( file.isFile() ) {
      CCMList ccmList = new CCMList( this, sPath, false );
      setEnvironment( ccmList );
      List<CCMList.Entry> list = ccmList.list();
      int listSize = list.size();
      if( listSize != 1 ) {
        throw new SourceControlException(
            "Unable to read single file spec for " + sPath + ", specs: " + list );
      }
      CCMList.Entry entry = list.get( 0 );
      SynergyObjectSpec spec = entry.getSpec();
      repositoryPath = new SynergyPath( sRepositoryPath, spec, getDelimiter() );
    }

    log( "getRepositoryPath", sPath, repositoryPath.toExternalForm() );

    return repositoryPath.toExternalForm();
  }

  @Override
  protected void doSetEditable( String sPath, String sComment ) throws SourceControlException {
    log( "setEditable", sPath );
    // An already checked out path is left alone. Otherwise the checkout uses the default task from
    // the path's info, or from its project root, when one exists.
    if( isEditable( sPath ) ) {
      return;
    }
    checkSession();
    List<String> cmd = new ArrayList<String>( 3 );
    cmd.add( "checkout" );
    String sTask = getDefaultTask( sPath );
    if( UString.isNonEmpty( sTask ) ) {
      cmd.add( "-task" );
      cmd.add( sTask );
    }

    // A multi-line comment goes through a temporary file, which is deleted in the finally block.
    // The info cache entry is removed there too, even if the checkout fails, so the next
    // isEditable asks ccm again.
    File commentFile = appendCommentArgs( cmd, sComment, false );
    String[] asCmd = cmd.toArray( new String[cmd.size()] );
    try {
      // The three-argument CCMCommand form takes the ccm sub-command without the executable plus a
      // target path, whereas the two-argument form used elsewhere takes a full argument vector
      // that begins with CCMCommand.getCCMExe.
      CCMCommand command = new CCMCommand( this, asCmd, sPath );
      setEnvironment( command );
      command.executeCommand();
    }
    finally {
      if( commentFile != null ) {
        commentFile.delete();
      }
      _infoCache.removeEntry( sPath, false );
    }
  }

  @Override
  protected void doRevert( String sPath ) throws SourceControlException {
    log( "revert", sPath );
    checkSession();
    // Only a checked out path can be reverted. ccm delete -replace discards the checkout, and the
    // cache entry is dropped so later queries see the restored state.
    if( !isEditable( sPath ) ) {
      log( "Skipping revert for not editable path." );
      return;
    }
    CCMCommand command = new CCMCommand( this,
        new String[] { "delete", "-replace" }, sPath );
    setEnvironment( command );
    command.executeCommand();
    _infoCache.removeEntry( sPath, false );
  }

  @Override
  protected void doCheckin( String sPath, String sComment ) throws SourceControlException {
    checkSession();
    log( "checkin", sPath );
    List<String> args = new ArrayList<String>( 3 );
    // The object is checked in with state integrate. Passing an empty comment with bNCAllowed true
    // makes appendCommentArgs add -nc and create no comment file.
    args.add( "checkin" );
    args.add( "-s" );
    args.add( "integrate" );
    File commentFile = appendCommentArgs( args, "", true );

    String[] asArgs = args.toArray( new String[args.size()] );
    try {
      CCMCommand command = new CCMCommand( this, asArgs, sPath );
      setEnvironment( command );
      command.executeCommand();
    }
    finally {
      if( commentFile != null ) {
        commentFile.delete();
      }
      _infoCache.removeEntry( sPath, false );
    }
  }

  @Override
  protected void doUpdate( String sPath, boolean bOverwriteLocalModifications )
      throws SourceControlException {
    checkSession();
    log( "update", sPath );
    File file = new File( sPath );

    // Overwriting a single file becomes a revert, which does nothing unless the file is checked
    // out. Directories, and files without the overwrite flag, go through reconcile, which adds
    // -update_wa only when local changes may be overwritten.
    if( bOverwriteLocalModifications && file.isFile() ) {
      doRevert( sPath );
      return;
    }

    List<String> args = new ArrayList<String>( 6 );
    args.add( "reconcile" );
    args.add( "-ignore_uncontrolled" );
    if( bOverwriteLocalModifications ) {
      args.add( "-update_wa" );
    }
    args.add( "-missing_wa_file" );

    String[] asArgs = args.toArray( new String[args.size()] );
    CCMCommand update = new CCMCommand( this, asArgs, sPath );
    setEnvironment( update );
    update.executeCommand();
    // Unlike the other cache removals, which pass false, this one passes true.
    _infoCache.removeEntry( sPath, true );
  }

  @Override
  protected void doUpdateToStream( String sRepositoryPath, String sRevision, OutputStream out )
      throws SourceControlException {
    checkSession();
    log( "updateToStream", new String[] { sRepositoryPath, sRevision } );
    SynergyPath repositoryPath = new SynergyPath( sRepositoryPath );
    // The requested revision is turned into a full object spec formatted with the session
    // delimiter. ccm cat then writes that version to stdout, which is copied into out.
    SynergyObjectSpec spec = repositoryPath.getObjectSpec( sRevision );
    String sFileSpec = spec.toString( getDelimiter() );
    IScmPreferences prefs = getPreferences();

    CCMCommand cat = new CCMCommand( prefs, new String[] { CCMCommand.getCCMExe( prefs ), "cat",
        sFileSpec } );
    setEnvironment( cat );
    cat.executeCommand();
    InputStream content = cat.getStdOutStream();
    try {
      IOUtils.copy( content, out );
    }
    catch( IOException e ) {
      // Only the message of the IOException is kept in the rethrown exception.
      throw new SourceControlException( e.getMessage() );
    }
  }

  @Override
  protected String doGetWorkingRevision( String sPath ) throws SourceControlException {
    CCMInfo.Info info = getInfo( sPath );
    String sVersion = getWorkingRevision( info );
    log( "getWorkingRevision", sPath, sVersion );
    return sVersion;
  }

  // For a checked out object the working revision is the predecessor of its current version.
  private static String getWorkingRevision( CCMInfo.Info info ) {
    String sVersion = info.getVersion();
    if( sVersion != null && info.isCheckedOut() ) {
      try {
        // Examples: "1.3" becomes "1.2", and "5" becomes "4". "1.0" and "1" stay unchanged because
        // the decremented value would not be positive. A non-numeric tail such as "1.a", or a
        // leading-dot version such as ".3", which goes to the else branch, fails to parse and is
        // returned unchanged after logging.
        int index = sVersion.lastIndexOf( '.' );
        if( index > 0 ) {
          String sLastPart = sVersion.substring( index + 1 );
          int lastPart = Integer.parseInt( sLastPart );
          if( lastPart > 0 ) {
            sVersion = sVersion.substring( 0, index ) + '.' + ( lastPart - 1 );
          }
        }
        else {
          int prevVersion = Integer.parseInt( sVersion ) - 1;
          if( prevVersion > 0 ) {
            sVersion = String.valueOf( prevVersion );
          }
        }
      }
      catch( NumberFormatException e ) {
        Logger.getLogger().warn( e );
      }
    }
    return sVersion;
  }

  @Override
  protected HistoryTree doGetHistory( String sPath ) throws SourceControlException {
    checkSession();
    CCMHistory history = new CCMHistory( this, sPath );
    setEnvironment( history );
    // The single-path history uses the first tree in the returned map. When ccm returns none, an
    // empty tree is returned instead of null.
    Map<String, HistoryTree> historyMap = history.getHistory();
    HistoryTree tree = null;
    if( !historyMap.isEmpty() ) {
      tree = UCollection.getFirstElement( historyMap.values() );
    }
    else {
      tree = new HistoryTree();
    }
    log( "getHistory", sPath, tree.getCount() );
    return tree;
  }

  @Override
  protected Map<String, HistoryTree> doGetHistory( String[] asPaths, IProgressMonitor progress )
      throws SourceControlException, InterruptedException {
    // The first path decides whether the whole array is treated as local absolute paths or as
    // repository paths.
    String sPath = asPaths[0];
    boolean bLocalPath = new File( sPath ).isAbsolute();
    Map<String, HistoryTree> historyMap = new HashMap<String, HistoryTree>();
    ProgressWrapper progressWrapper = new ProgressWrapper( progress, this, 2, asPaths.length );
    try {
      checkSession();
      if( bLocalPath ) {
        GroupedFileArrayIterator fileIterator = new GroupedFileArrayIterator( asPaths );
        while( fileIterator.hasNext() ) {
          File[] aRequestArray = fileIterator.next();
          getHistoryImpl( aRequestArray, historyMap, progressWrapper );
        }
      }
      else {
        GroupedPathArrayIterator pathIterator = new GroupedPathArrayIterator( asPaths );
        // Repository paths are sent to ccm in groups of at most 100 per history command. Local
        // paths use the file iterator's default grouping.
        pathIterator.setFileLimit( 100 );
        while( pathIterator.hasNext() ) {
          String[] aRequestedArray = pathIterator.next();
          getHistoryImpl( aRequestedArray, historyMap, progressWrapper );
        }
      }
    }
    catch( SourceControlException e ) {
      Logger.getLogger().warn( e );

      // On any failure, results already collected are kept, and the base class's per-path history
      // is merged on top and overwrites entries with the same key.
      historyMap.putAll( super.doGetHistory( asPaths, progress ) );
    }
    finally {
      progressWrapper.done();
    }
    return historyMap;
  }

  private void getHistoryImpl( File[] aRequestFiles, Map<String, HistoryTree> historyMap,
      ProgressWrapper progressWrapper ) throws InterruptedException, SourceControlException {
    String[] asPaths = FileUtil.toAbsolutePaths( aRequestFiles );
    getHistoryImpl( asPaths, historyMap, progressWrapper );
  }

  private void getHistoryImpl( String[] aRequestPaths, Map<String, HistoryTree> historyMap,
      ProgressWrapper progressWrapper ) throws InterruptedException, SourceControlException {
    // An empty group returns before any progress work is started, so it counts no progress units.
    if( aRequestPaths.length == 0 ) {
      return;
    }
    progressWrapper.checkCancel();
    progressWrapper.startWork( aRequestPaths.length );
    CCMHistory history = new CCMHistory( this, aRequestPaths );
    setEnvironment( history );
    Map<String, HistoryTree> chunkHistory = history.getHistory();
    historyMap.putAll( chunkHistory );
    progressWrapper.finishWork();
  }

  @Override
  protected List<Difference> doDiff( String sPath ) throws SourceControlException {
    CCMDiff diff;
    checkSession();
    List<Difference> diffs = null;
    try {
      // A path that is not checked out has no local changes, so an empty list is returned without
      // running ccm.
      if( !isEditable( sPath ) ) {
        diffs = Collections.emptyList();
      }
      else {
        diff = new CCMDiff( this, sPath );
        setEnvironment( diff );
        diffs = diff.diff();
        if( diffs.size() == 0 ) {
          String stdErr = diff.getStdErr();
          if( UString.isNonEmpty( stdErr ) ) {
            // When ccm reports no differences and its stderr says the object has no predecessor,
            // which is the case for a newly created object, the whole file is reported as one
            // addition. indexOf must be greater than zero, so the phrase counts only when it does
            // not start the stderr text.
            if( stdErr.indexOf( "does not have a predecessor" ) > 0 ) {
              addWholeFileDiff( sPath, diffs );
            }
          }
        }
      }
    }
    finally {
      if( diffs != null ) {
        log( "diff", sPath, diffs.size() );
      }
    }
    return diffs;
  }

  @Override
  protected List<Difference> doDiff( String sPath, Revision revision )
      throws SourceControlException {
    checkSession();
    // The given revision of the path is compared with the working file, which is why the second
    // revision is null.
    CCMDiff diff = new CCMDiff( this, sPath, revision.getName(), sPath, null );
    setEnvironment( diff );
    List<Difference> diffs = diff.diff();
    log( "diff", new Object[] { sPath, revision.getName() }, diffs.size() );
    return diffs;
  }

  @Override
  protected List<Difference> doDiff( String sPath, Revision rev1, Revision rev2 )
      throws SourceControlException {
    checkSession();
    String sRevision1 = rev1.getName();
    String sRevision2 = ( rev2 != null ) ? rev2.getName() : null;

    String sPrevPath = sPath;
    // When the second revision records a previous path, the first revision is read from that path,
    // so a renamed file is compared across its old and new names.
    if( rev2 != null && rev2.getPrevPath() != null ) {
      sPrevPath = rev2.getPrevPath();
    }
    CCMDiff diff = new CCMDiff( this, sPrevPath, sRevision1, sPath, sRevision2 );
    setEnvironment( diff );
    List<Difference> diffs = diff.diff();
    log( "diff", new Object[] { sPath, sRevision1, sRevision2 }, diffs.size() );
    return diffs;
  }

  @Override
  protected FileAnnotations doGetAnnotations( String sPath ) throws SourceControlException {
    return doGetAnnotations( sPath, -1 );
  }

  protected FileAnnotations doGetAnnotations( String sPath, long date )
      throws SourceControlException {
    checkSession();
    File file = new File( sPath );
    // The annotations come from the file's history. For a checked out file, every line attributed
    // to the current version is then marked LOCALLY_MODIFIED, because that version has not been
    // checked in yet.
    FileAnnotations annotations = AnnotateCalculator.calculateAnnotations( this, file, date, false );
    CCMInfo.Info info = getInfo( sPath );
    if( info.isCheckedOut() ) {
      String sVersion = info.getVersion();
      FileAnnotations annotsWithLocalChanges = new FileAnnotations();
      int length = annotations.getLineCount();
      for( int i = 0; i < length; i++ ) {
        // Lines are numbered from 1 while the loop index starts at 0. Lines from other revisions
        // keep their annotation unchanged.
        FileAnnotations.AnnotationLine line = annotations.getAnnotationForLine( i + 1 );
        if( !line.getRevision().equals( sVersion ) ) {
          annotsWithLocalChanges.addLineAnnotation( line );
        }
        else {
          annotsWithLocalChanges.addLineAnnotation( FileAnnotations.LOCALLY_MODIFIED );
        }
      }
      annotations = annotsWithLocalChanges;
    }
    annotations.setMergedWithLocalDiffs( true );
    log( "getAnnotation", sPath, annotations.getLineCount() );
    return annotations;
  }

  @Override
  protected void doAdd( String sPath, String sComment ) throws SourceControlException {
    log( "add", new String[] { sPath, sComment } );
    File file = new File( sPath );
    if( !file.exists() ) {
      throw new SourceControlException( "Can't add element: " + sPath
          + IStringConstants.LINE_SEPARATOR + "No such file or directory." );
    }

    // ensureParentIsControlled receives the comment so that missing parents can be brought under
    // control first; the add fails only if that still leaves the parent uncontrolled.
    if( !SourceControlUtil.ensureParentIsControlled( this, file, sComment ) ) {
      throw new SourceControlException( "Can't add element: " + sPath + " Parent not under source control" );
    }

    if( file.isFile() ) {
      // A file is created and checked in at once, so a successful add leaves no checkout behind.
      // Directories go through addDir with recursion on.
      addImpl( file, sComment, false );
      checkin( file, sComment );
    }
    else {
      addDir( file, sComment, true );
    }
  }

  @Override
  protected void doAddDir( String sDirPath, String sComment, boolean bRecursive )
      throws SourceControlException {
    log( "addDir", new String[] { sDirPath, sComment } );
    File dir = new File( sDirPath );
    if( !dir.isDirectory() ) {
      throw new SourceControlException( "Can't add directory. No such file or directory." );
    }

    // The directory is created before its children, each child is added through add, which can
    // recurse into further directories, and the directory is checked in only after all children
    // exist.
    addImpl( dir, sComment, true );

    if( bRecursive ) {
      String[] asChildren = dir.list();
      if( asChildren != null ) {
        for( String element : asChildren ) {
          File child = new File( dir, element );
          add( child, sComment );
        }
      }
    }
    checkin( dir, sComment );
  }

  @Override
  protected void doRemove( String sLocalPath, String sComment ) throws SourceControlException {
    checkSession();

    File file = new File( sLocalPath );
    File parent = file.getParentFile();
    boolean bParentCheckouted = false;
    // Removing an entry requires its parent directory to be checked out. If this call checked the
    // parent out, the finally block checks it back in even when the removal fails.
    if( !isEditable( parent.getAbsolutePath() ) ) {
      setEditable( parent.getAbsolutePath(), sComment );
      bParentCheckouted = true;
    }

    List<String> cmdList = new ArrayList<String>( 6 );
    // Web mode uses ccm unuse without checking out the file. Otherwise the file is checked out and
    // then deleted, under its default task when there is one.
    if( isWebMode() ) {
      cmdList.add( "unuse" );
    }
    else {
      if( !isEditable( sLocalPath ) ) {
        setEditable( sLocalPath, sComment );
      }
      cmdList.add( "delete" );
      String sTask = getDefaultTask( sLocalPath );
      if( UString.isNonEmpty( sTask ) ) {
        cmdList.add( "-task" );
        cmdList.add( sTask );
      }
    }
    String[] asCmd = cmdList.toArray( new String[cmdList.size()] );
    CCMCommand command = new CCMCommand( this, asCmd, sLocalPath );
    try {
      setEnvironment( command );
      command.executeCommand();
    }
    finally {
      if( bParentCheckouted ) {
        checkin( parent, sComment );
      }
    }
  }

  /**
   * Runs a full argument vector, which callers start with the ccm executable as syncProject does,
   * under the current session and returns stdout.
   */
  public String ccm( String[] asArgs ) throws SourceControlException {
    checkSession();
    CCMCommand cmd = new CCMCommand( getPreferences(), asArgs );
    setEnvironment( cmd );
    cmd.executeCommand();
    return cmd.getStdOut();
  }

  @Override
  protected String doGetBranchName( File file ) throws SourceControlException {
    try {
      // The branch name is the project spec read from the work area id file. Any failure is
      // logged, and the result is then "".
      return getProjectSpec( file );
    }
    catch( SourceControlException e ) {
      Logger.getLogger().warn( e );
    }
    return "";
  }

  /**
   * An unexpired session is reused. Otherwise an inherited CCM_ADDR is preferred; it is marked
   * external, so it never expires and is never put into STARTED_SESSIONS. Only without one is a
   * shared session started or reused.
   */
  public String checkSession() throws SourceControlException {
    if( _session != null && !_session.isExpired() ) {
      return _session.getAddress();
    }
    String ccmAddr = getSessionFromEnvironment();
    if( UString.isNonEmptyTrimmed( ccmAddr ) ) {
      _session = new Session( ccmAddr, true, getPreferences() );
    }
    else {
      _session = startNewSession( true );
    }

    if( _session == null ) {
      throw new ExplainedSourceControlException(
          NLS.getFormatted( Messages.CANNOT_START_SESSION_MSG, "" ) );
    }

    return _session.getAddress();
  }

  public synchronized Session startNewSession( boolean bUseCachedSession )
      throws SourceControlException {
    // With bUseCachedSession, an unexpired session for this repository description is returned; an
    // expired one is stopped first. Without the flag, a new session is always started and replaces
    // any map entry.
    if( bUseCachedSession ) {
      Session session = STARTED_SESSIONS.get( _repositoryDescription );
      if( session != null ) {
        if( !session.isExpired() ) {
          return session;
        }
        stopSession( session );
      }
    }

    try {
      CCMStart ccmStart = new CCMStart( this );
      String address = ccmStart.startSession();
      Session session = new Session( address, false, getPreferences() );
      STARTED_SESSIONS.put( _repositoryDescription, session );
      return session;
    }
    catch( SourceControlException sce ) {
      // Any CCMStart failure is rewrapped as an explained exception so callers such as doGetStatus
      // pass it on instead of swallowing it.
      throw new ExplainedSourceControlException(
          NLS.getFormatted( Messages.CANNOT_START_SESSION_MSG, sce.getMessage() ) );
    }
  }

  /**
   * Runs ccm stop with a fresh environment whose CCM_ADDR is the session's address, using the
   * preferences stored in the session, because the method is static. A failed stop is only logged,
   * and the map entry is removed regardless.
   */
  public synchronized static void stopSession( Session session ) {
    final String sAddress = session.getAddress();
    final IScmPreferences prefs = session.getPreferences();
    String[] asNewEnvironment = getNewEnvironment();

    CCMCommand ccmStop = new CCMCommand( prefs, new String[] { CCMCommand.getCCMExe( prefs ),
        "stop" } );
    String[] asEnvironment = patchEnvironment( asNewEnvironment, sAddress );
    ccmStop.setEnvironment( asEnvironment );
    try {
      ccmStop.executeCommand();
    }
    catch( SourceControlException e ) {
      Logger.getLogger().warn( e );
    }

    RepositoryDescription key = null;
    // The map entry is found by address. An external session never enters the map, so for it only
    // the stop command runs.
    for( Map.Entry<RepositoryDescription, Session> entry : STARTED_SESSIONS.entrySet() ) {
      if( sAddress.equals( entry.getValue().getAddress() ) ) {
        key = entry.getKey();
        break;
      }
    }
    if( key != null ) {
      STARTED_SESSIONS.remove( key );
    }
  }

  public void syncProject( String sProjectSpec ) throws SourceControlException {
    // Runs ccm sync -p on the project spec to populate its work area.
    ccm( new String[] { CCMCommand.getCCMExe( getPreferences() ), "sync", "-p", sProjectSpec } );
  }

  public String getDelimiter() {
    // Queried once per instance via ccm delim. As a side effect checkSession sets _session. A
    // failed query or blank output leaves "-".
    if( _sDelimiter == null ) {
      try {
        checkSession();
        IScmPreferences prefs = getPreferences();
        CCMCommand delim = new CCMCommand( prefs, new String[] { CCMCommand.getCCMExe( prefs ),
            "delim" } );
        setEnvironment( delim );
        delim.executeCommand();
        _sDelimiter = delim.getStdOut().trim();
      }
      catch( SourceControlException e ) {
        Logger.getLogger().warn( e );
      }
      if( UString.isEmptyTrimmed( _sDelimiter ) ) {
        _sDelimiter = "-";
      }
    }
    return _sDelimiter;
  }

  public String getWorkArea( String sProjectSpec ) throws SourceControlException {
    String sWorkingArea = WORKING_AREAS_MAP.get( sProjectSpec );
    // A miss queries ccm for the project's work area and stores the answer in the static map. A
    // null answer is stored too, but it reads back as a miss, so it is queried again next time.
    if( sWorkingArea == null ) {
      checkSession();

      CCMWorkArea ccmWa = new CCMWorkArea( getPreferences(), sProjectSpec );
      setEnvironment( ccmWa );
      sWorkingArea = ccmWa.getWorkArea();
      WORKING_AREAS_MAP.put( sProjectSpec, sWorkingArea );
    }
    return sWorkingArea;
  }

  public String getFullPath( String sRepositoryPath, boolean bSyncProjectIfNotExists )
      throws SourceControlException {
    // The spec comes from the path's first segment when that segment splits into name and version,
    // otherwise from the repository properties.
    String sProjectSpec = getProjectSpec( sRepositoryPath );
    if( sProjectSpec == null ) {
      throw new SourceControlException(
          "Cannot determine project_spec either from repository path or " +
              "repository properties. Path: " + sRepositoryPath );
    }
    if( sRepositoryPath.startsWith( sProjectSpec ) ) {
      // The spec and its following separator are stripped. Example: p-1/src/A.java with spec p-1
      // leaves src/A.java, which is resolved inside the project's work area.
      sRepositoryPath = sRepositoryPath.substring( sProjectSpec.length() + 1 );
    }
    String sWorkingArea = getWorkArea( sProjectSpec );
    Logger.getLogger().info(
        "Synergy work area for project: " + sProjectSpec + " = " + sWorkingArea );
    File file = new File( sWorkingArea, sRepositoryPath );
    // The project is synced only when the file is missing and the caller asked for it. The
    // absolute path is returned whether or not the sync created the file.
    if( !file.exists() && bSyncProjectIfNotExists ) {
      syncProject( sProjectSpec );
    }
    return file.getAbsolutePath();
  }

  private void addImpl( File file, String sComment, boolean bDirectory )
      throws SourceControlException {
    checkSession();

    List<String> args = new ArrayList<String>( 10 );
    args.add( "create" );
    if( bDirectory ) {
      args.add( "-type" );
      args.add( "dir" );
    }
    // The task comes from the parent's info or its project root. When there is none, a new task is
    // created with the comment as its synopsis, so adding can create tasks on ccm's side.
    String sTask = getDefaultTask( file.getParent() );
    if( UString.isEmpty( sTask ) ) {
      sTask = createTask( sComment );
    }
    if( UString.isNonEmpty( sTask ) ) {
      args.add( "-task" );
      args.add( sTask );
    }

    // ccm create gets -type dir only for directories. A comment file, if one was made, is deleted
    // in finally, and the cache entry is dropped even when create fails.
    File commentFile = appendCommentArgs( args, sComment, false );

    String[] asArgs = args.toArray( new String[args.size()] );
    try {
      CCMCommand cmd = new CCMCommand( this, asArgs, file.getPath() );
      setEnvironment( cmd );
      cmd.executeCommand();
    }
    finally {
      if( commentFile != null ) {
        commentFile.delete();
      }
      _infoCache.removeEntry( file.getAbsolutePath(), false );
    }
  }

  private CCMInfo.Info getInfo( String sPath ) throws SourceControlException {
    // Only the ccm call itself is guarded: a failing checkSession propagates, while a failing info
    // query is logged and treated as no info. Empty info is cached as well, so uncontrolled paths
    // do not rerun ccm until the cache is cleared.
    CCMInfo.Info info = (CCMInfo.Info)_infoCache.getFromCache( sPath );
    if( info != null ) {
      return info;
    }
    checkSession();
    try    {
      CCMInfo infoCmd = new CCMInfo( this, sPath );
      setEnvironment( infoCmd );
      Map<File, CCMInfo.Info> infoMap = infoCmd.getProperties();
      if( !infoMap.isEmpty() ) {
        Collection<CCMInfo.Info> infos = infoMap.values();
        // A single-path query keeps the first entry of the returned map, whatever key ccm used for
        // it.
        info = infos.iterator().next();
      }
    }
    catch( SourceControlException e ) {
      Logger.getLogger().warn( e );
    }
    if( info == null ) {
      String sFileName = new File( sPath ).getName();
      info = CCMInfo.Info.createEmptyInfo( sFileName );
    }
    _infoCache.addToCache( sPath, info );
    return info;
  }

  private Map<File, CCMInfo.Info> getInfoMap( File[] aFiles, ProgressWrapper progressWrapper )
      throws SourceControlException, InterruptedException {
    Map<File, CCMInfo.Info> result = new HashMap<File, CCMInfo.Info>();
    List<File> filesToQuery = new ArrayList<File>( aFiles.length );
    // Cached entries, looked up by absolute path, are used directly. Only the misses are queried,
    // grouped by GroupedFileArrayIterator. Files that ccm does not return are left out of the
    // result and are not cached.
    for( File file : aFiles ) {
      CCMInfo.Info info = (CCMInfo.Info)_infoCache.getFromCache( file.getAbsolutePath() );
      if( info != null ) {
        result.put( file, info );
      }
      else {
        filesToQuery.add( file );
      }
    }
    if( filesToQuery.isEmpty() ) {
      return result;
    }
    aFiles = filesToQuery.toArray( new File[filesToQuery.size()] );
    checkSession();
    GroupedFileArrayIterator fileGroupIterator = new GroupedFileArrayIterator( aFiles );
    try {
      while( fileGroupIterator.hasNext() ) {
        File[] aRequestArray = fileGroupIterator.next();
        if( aRequestArray.length == 0 ) {
          continue;
        }

        progressWrapper.checkCancel();

        progressWrapper.startWork( aRequestArray.length );
        CCMInfo info = new CCMInfo( this, aRequestArray );
        setEnvironment( info );
        Map<File, CCMInfo.Info> chunkResult = info.getProperties();
        result.putAll( chunkResult );
        for( Map.Entry<File, CCMInfo.Info> entry : chunkResult.entrySet() ) {
          File key = entry.getKey();
          CCMInfo.Info props = entry.getValue();
          _infoCache.addToCache( key.getAbsolutePath(), props );
        }
        progressWrapper.finishWork();
      }
    }
    finally {
      progressWrapper.done();
    }
    return result;
  }

  private String getDefaultTask( String sPath ) throws SourceControlException {
    CCMInfo.Info info = getInfo( sPath );
    String sTask = info.getTask();
    if( sTask == null ) {
      File file = new File( sPath );
      File projectRoot = SynergyUtil.getProjectRoot( file );
      // When the path itself has no task, the task of its project root is used, unless the path is
      // the root. The result can still be null.
      if( projectRoot != null && !file.equals( projectRoot ) ) {
        info = getInfo( projectRoot.getAbsolutePath() );
        sTask = info.getTask();
      }
    }
    return sTask;
  }

  private String createTask( String sComment ) throws SourceControlException {
    checkSession();

    // Seven arguments: executable, task, -create, -synopsis, the comment, -resolver and the user
    // from the repository credentials.
    String[] asArgs = new String[5 + 2];
    asArgs[0] = CCMCommand.getCCMExe( getPreferences() );
    asArgs[1] = "task";
    asArgs[2] = "-create";
    asArgs[3] = "-synopsis";
    asArgs[4] = sComment;
    asArgs[5] = "-resolver";
    asArgs[6] = ( (SynergyRepositoryCredentials)getCredentials() ).getUser();

    CCMCommand cmd = new CCMCommand( getPreferences(), asArgs );
    setEnvironment( cmd );
    cmd.executeCommand();

    // The task id is the text between the first and last spaces of the trimmed output. For
    // example, "X 17 Y" yields "17". Output with fewer than two spaces, or starting with a space,
    // raises an exception.
    String sOutput = cmd.getStdOut().trim();
    int idx1 = sOutput.indexOf( ' ' );
    int idx2 = sOutput.lastIndexOf( ' ' );
    if( idx2 > idx1 && idx1 > 0 ) {
      return sOutput.substring( idx1 + 1, idx2 ).trim();
    }
    throw new SourceControlException( "Unexpected output from task command: " + sOutput );
  }

  private String getProjectSpec( String sRepositoryPath ) {
    String sProjectSpec = null;
    String[] asPath = PathUtil.splitPath( sRepositoryPath );
    if( asPath != null && asPath.length >= 1 ) {
      // The first segment counts as a project spec only if splitProjectSpec finds the delimiter
      // after its first character. Otherwise the properties' spec is used, and that may be null.
      if( splitProjectSpec( asPath[0] ) != null ) {
        sProjectSpec = asPath[0];
      }
    }

    if( sProjectSpec == null ) {
      sProjectSpec = ( (SynergyRepositoryProperties)getProperties() ).getProjectSpec();
    }
    return sProjectSpec;
  }

  private String getProjectSpec( File file ) throws SourceControlException {

    File waidFile = SynergyUtil.getWaidFile( file );
    if( waidFile == null ) {
      throw new SourceControlException( "Cannot file _ccmwaid.inf file for given path: "
          + file.getAbsolutePath() );
    }

    String sProjectSpec = null;
    // The spec is parsed from the id file's lines using the session delimiter. A file that cannot
    // be read and a file without a spec raise different exceptions.
    List<String> lines = CVSUtil.readLines( waidFile );
    if( lines != null ) {
      sProjectSpec = SynergyUtil.getProjectSpecFromWaid( lines, getDelimiter() );
      if( sProjectSpec == null ) {
        throw new SourceControlException( "Cannot determind project spec from ccmwaid.inf file" );
      }
    }
    else {
      throw new SourceControlException( "Cannot read _ccmwaid.inf file" );
    }
    return sProjectSpec;
  }

  private String[] splitProjectSpec( String sProjectSpec ) {
    final String sDelimiter = getDelimiter();
    // The split is at the last delimiter. Example: "my-proj-1" with "-" gives ["my-proj", "1"]. A
    // missing delimiter, or one at position 0, gives null.
    final int index = sProjectSpec.lastIndexOf( sDelimiter );
    if( index <= 0 ) {
      return null;
    }
    String sProjectName = sProjectSpec.substring( 0, index );
    String sVersion = sProjectSpec.substring( index + sDelimiter.length() );
    return new String[] { sProjectName, sVersion };
  }

  private File appendCommentArgs( List<String> cmd, String sComment, boolean bNCAllowed ) {
    File commentFile = null;
    // A blank comment gives -nc only where the caller allows it. A multi-line comment goes into a
    // temporary file passed with -cf, and the caller must delete the returned file.
    if( UString.isEmptyTrimmed( sComment ) && bNCAllowed ) {
      cmd.add( "-nc" );
    }
    else if( isMultiLineComment( sComment ) ) {
      commentFile = createCommentFile( _preferences, sComment );
      if( commentFile != null ) {
        cmd.add( "-cf" );
        cmd.add( commentFile.getAbsolutePath() );
      }
      else {
        // If the comment file cannot be created, no comment option is added at all and the command
        // runs without one.
        Logger.getLogger().warn( "Problem with adding multiline comment" );
      }
    }
    else {
      cmd.add( "-c" );
      if( isWebMode() ) {
        // In web mode backslashes are doubled, so a\b is sent as a\\b.
        sComment = sComment.replace( "\\", "\\\\" );
      }
      cmd.add( sComment );
    }
    return commentFile;
  }

  private static void addWholeFileDiff( String sFilePath, List<Difference> diffs ) {
    List<String> lines = new ArrayList<String>();
    try {
      FileUtil.readFile( new File( sFilePath ), lines );
      Difference diff = new Difference( 0, 0, 1, lines.size(), 'a' );
      diffs.add( diff );
    }
    catch( IOException e ) {
      Logger.getLogger().warn( e );
    }
  }

  public void setEnvironment( CCMCommand command ) {
    // Builds a new array for each command, so commands never share or change _asEnvironment.
    // _session must already be set.
    String[] asEnvironment = patchEnvironment( _asEnvironment, _session.getAddress() );
    command.setEnvironment( asEnvironment );
  }

  private String getSessionFromEnvironment() {
    String sPrefix = CCM_ADDR_ENV + "=";
    for( String element : _asEnvironment ) {
      // Returns the trimmed value of the first CCM_ADDR entry that is not blank, or null if there
      // is none.
      if( element.startsWith( sPrefix ) ) {
        String sSession = element.substring( sPrefix.length() ).trim();
        if( UString.isNonEmptyTrimmed( sSession ) ) {
          return sSession;
        }
      }
    }
    return null;
  }

  public boolean isWebMode() {
    return ( (SynergyRepositoryProperties)getProperties() ).isWebMode();
  }

  static private String[] patchEnvironment( String[] asEnvironment, String sSessionAddress ) {
    List<String> env = new ArrayList<String>( asEnvironment.length + 1 );
    String sPrefix = CCM_ADDR_ENV + "=";
    // Every existing CCM_ADDR entry is dropped and exactly one is appended. Example: [PATH=/bin,
    // CCM_ADDR=old] with address new gives [PATH=/bin, CCM_ADDR=new].
    for( String element : asEnvironment ) {
      if( !element.startsWith( sPrefix ) ) {
        env.add( element );
      }
    }
    env.add( sPrefix + sSessionAddress );
    return env.toArray( new String[env.size()] );
  }

  static private String[] getNewEnvironment() {
    try {
      return NativeEnvironment.getEnvironment();
    }
    catch( NativeCodeException e ) {
      Logger.getLogger().warn( e );
      return new String[0];
    }
  }

  /**
   * Session identity, through equals and hashCode, depends only on the address. The preferences
   * are kept so that the static stopSession can build its ccm stop command.
   */
  private static final class Session {

    private final String _address;
    private final long _timestamp;
    private final IScmPreferences _prefs;

    private Session( String address, boolean bExternalSession, IScmPreferences prefs ) {
      _address = address;
      // The value -1 marks an external session, which isExpired never reports as expired.
      _timestamp = bExternalSession ? -1 : System.currentTimeMillis();
      _prefs = prefs;
    }

    private String getAddress() {
      return _address;
    }

    private IScmPreferences getPreferences() {
      return _prefs;
    }

    private boolean isExpired() {
      if( _timestamp == -1 ) {
        return false;
      }
      // A session started here expires once it is six hours old or older.
      if( System.currentTimeMillis() - _timestamp >= SESSION_EXPIRATION_TIME ) {
        return true;
      }
      return false;
    }

    @Override
    public int hashCode() {
      return _address.hashCode();
    }

    @Override
    public boolean equals( Object obj ) {
      if( !( obj instanceof Session ) ) {
        return false;
      }
      Session other = (Session)obj;
      return _address.equals( other.getAddress() );
    }

    @Override
    public String toString() {
      return _address;
    }
  }
}
