/*
 * Implements the Mercurial back end of the source control framework by building one hg command
 * object per operation and reading its exit code or parsed result. Most methods turn the incoming
 * path into a local File with getLocalFile, which resolves repository-relative paths against the
 * workspace from the repository properties. Batch history and status requests are split by parent
 * directory so that each group becomes a single hg call, with progress reported per group. Adding
 * or removing a file also commits it, and reading file content at a revision falls back to an HTTP
 * raw-file request when hg cat fails.
 */
package com.ellelia.xtest.scontrol.internal.mercurial;

import com.ellelia.xtest.common.UArch;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.httpclient.SHttpClient;
import com.ellelia.xtest.common.io.FileUtil;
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
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.Change;
import com.ellelia.xtest.scontrol.api.extensions.ExplainedSourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.ISourceControl2;
import com.ellelia.xtest.scontrol.internal.mercurial.cmd.HgAdd;
import com.ellelia.xtest.scontrol.internal.mercurial.cmd.HgAnnotate;
import com.ellelia.xtest.scontrol.internal.mercurial.cmd.HgBranch;
import com.ellelia.xtest.scontrol.internal.mercurial.cmd.HgCat;
import com.ellelia.xtest.scontrol.internal.mercurial.cmd.HgCommand;
import com.ellelia.xtest.scontrol.internal.mercurial.cmd.HgCommit;
import com.ellelia.xtest.scontrol.internal.mercurial.cmd.HgDiff;
import com.ellelia.xtest.scontrol.internal.mercurial.cmd.HgDiffBranches;
import com.ellelia.xtest.scontrol.internal.mercurial.cmd.HgLog;
import com.ellelia.xtest.scontrol.internal.mercurial.cmd.HgRemove;
import com.ellelia.xtest.scontrol.internal.mercurial.cmd.HgRevert;
import com.ellelia.xtest.scontrol.internal.mercurial.cmd.HgStatus;
import com.ellelia.xtest.scontrol.internal.mercurial.cmd.HgUpdate;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HgSourceControl extends AbstractSourceControl implements ISourceControl2{
  /**
   * Mercurial properties of the repository, cast once in the constructor; their workspace is the
   * root that relative paths are resolved against.
   */
  private final HgRepositoryProperties _props;
  /**
   * Ignore rules for the workspace, created on first use in doExcludeIgnored and reused by every
   * later call.
   */
  private HgIgnore _hgIgnore = null;
  
  protected HgSourceControl( RepositoryDescription repository,
                             IScmPreferences      preferences ) {
    super( repository, preferences );
    // The description must carry HgRepositoryProperties or this cast throws ClassCastException;
    // the factory's createEmptyDescription supplies that type.
    _props = (HgRepositoryProperties)repository.getRepositoryProperties();
  }

  //
  // API methods
  //
  
  @Override
  protected void doCheckConnection() throws SourceControlException {
    String sWorkspace = getLocalWorkspace();
    // Runs hg status over the whole workspace directory, and any nonzero exit code is reported as
    // a workspace that cannot be read.
    HgStatus statusCmd = new HgStatus( _preferences, sWorkspace, new File( sWorkspace ) );
    if( 0 != statusCmd.executeCommand() ) {
      String sMessage = NLS.getFormatted( com.ellelia.xtest.scontrol.ui.Messages.WORKSPACE_READ_FAIL, new Object[]{ sWorkspace } );
      throw new ExplainedSourceControlException( sMessage );
    }
  }

  @Override
  protected boolean doIsControlled(String sMixedPath) throws SourceControlException {
    File file = getLocalFile( sMixedPath, _props.getWorkspace() );
    HgStatus statusCmd = new HgStatus( getPreferences(), _props.getWorkspace(), file );
    FilesStatuses status = statusCmd.status();
    // The path counts as controlled when status reports at least one controlled file for it,
    // otherwise false.
    List<File> controlled = status.getControlled();
    if ( controlled.size() > 0 ) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  protected boolean doIsEditable(String sLocalPath) throws SourceControlException {
    // Every path is reported as editable, matching the helper's answer that no checkout is needed
    // before editing.
    return true;
  }

  @Override
  protected void doSetEditable(String sLocalPath, String sComment) throws SourceControlException {
    // not implemented
  }
  
  @Override
  protected String[] doListFiles(String sMixedPath, boolean bRecursive) throws SourceControlException {
    File file = getLocalFile( sMixedPath, _props.getWorkspace() );
    HgStatus status = new HgStatus( getPreferences(), _props.getWorkspace(), file );
    // Listing, recursive or not, is delegated to the status command run on the resolved file.
    return status.listFiles( bRecursive );
  }

  @Override
  protected String doGetRepositoryPath(String sLocalPath) throws SourceControlException {
    // getRelativePath yields null when it finds no workspace-relative path, and that case is
    // raised as an error instead of being returned.
    String path = SourceControlUtil.getRelativePath( sLocalPath, getLocalWorkspace(), true );
    if( path == null ) {
      throw new SourceControlException( "Failed to get repository path for file: " + sLocalPath 
                                        + ". Workspace Root=" + getLocalWorkspace() );
    }
    return path;
  }

  @Override
  protected void doCheckin(String sLocalPath, String sComment) throws SourceControlException {
    File file = new File( sLocalPath );
    // A blank or whitespace-only comment is replaced by EMPTY_COMMIT, so the commit always carries
    // a message.
    if( UString.isEmptyTrimmed( sComment )){
      sComment = EMPTY_COMMIT;
    }
    // The commit author comes from the repository credentials through getUser.
    HgCommit commitCmd = new HgCommit( getPreferences(), getLocalWorkspace(), file, getUser(), sComment );
    // hg commit exits with 1 when nothing changed; higher codes are failures.
    if( commitCmd.executeCommand() > 1 ) {
      throw new SourceControlException( "Failed to commit file: " + sLocalPath );
    }
  }

  @Override
  protected void doUpdate(String sLocalPath, boolean bOverwriteLocalModifications) throws SourceControlException {
    HgCommand updateCmd;
    File file = new File( sLocalPath );
    // Overwriting local modifications is done by reverting the file; otherwise an update of the
    // file is run.
    if( bOverwriteLocalModifications ){
      updateCmd = new HgRevert( getPreferences(), getLocalWorkspace(), file );

    } else{
      updateCmd = new HgUpdate( getPreferences(), getLocalWorkspace(), file, false );
    }
    updateCmd.executeCommand();
  }
  
  @Override
  protected void doUpdateToStream( String sRepositoryPath, String sRevision, OutputStream out ) throws SourceControlException { 
    InputStream in = null;
    try{
      // First tries hg cat for the path at the given revision; any SourceControlException moves on
      // to the HTTP fallback below.
      File file = getLocalFile( sRepositoryPath, getLocalWorkspace() );
      HgCat catCmd = new HgCat( getPreferences(), getLocalWorkspace(), file, sRevision );
      in = catCmd.cat();
    } catch( SourceControlException sce ){
      Logger.getLogger().warn( sce.getMessage() );
      HgRepositoryProperties props = (HgRepositoryProperties)getProperties();
      String sURL = props.getURL();
      if( UString.isNonEmpty( sURL ) ) {
        // fallback to HTTP request
        String sRev = UString.isNonEmpty( sRevision ) ? sRevision : "tip";
        // With no revision the fallback asks for tip, so for example a base URL U, no revision and
        // path src/A.java give U/raw-file/tip/src/A.java.
        String sFileURL = NLS.getFormatted( "{0}/raw-file/{1}/{2}", new Object[] { sURL, sRev, sRepositoryPath } );
        Logger.getLogger().info( "Fetching file content from: " + sFileURL );
        try{
          // A malformed URL or a failed HTTP request is only logged, which leaves in null so that
          // the error below is raised.
          URL fileURL = new URL( sFileURL );
          in = SHttpClient.openStream( fileURL );
        } catch( MalformedURLException me ){
          Logger.getLogger().warn( me.getMessage() );
        } catch( IOException ioe ){
          Logger.getLogger().warn( ioe.getMessage() );
        }
      }
    }
    
    // Content from either source is copied to out; if neither produced a stream, the localized
    // HG_CAT_NOTE message names the path and revision.
    if( in != null ){
      try{
        IOUtils.copy( in, out );
      } catch( IOException ioe ) {
        throw new SourceControlException( ioe );
      }
    } else {
      String sMessage = NLS.getFormatted( Messages.HG_CAT_NOTE, new Object[]{ sRepositoryPath, sRevision } );
      throw new ExplainedSourceControlException( sMessage );
    }
  }

  @Override
  protected void doAdd(String sLocalPath, String sComment) throws SourceControlException {
    File file = new File( sLocalPath );
    // Schedules the file for addition and then commits it at once through doCheckin, so adding a
    // file is also a check-in with the given comment.
    HgAdd addCmd = new HgAdd( getPreferences(), getLocalWorkspace(), file );
    addCmd.executeCommand();
    doCheckin( sLocalPath, sComment );
  }

  @Override
  protected void doAddDir(String sLocalPath, String sComment, boolean bRecursive) throws SourceControlException {
    // Directories use the same add-and-commit path as single files.
    doAdd( sLocalPath, sComment );
  }

  @Override
  protected void doRemove(String sLocalPath, String sComment) throws SourceControlException {
    File file = new File( sLocalPath );
    // Marks the file as removed and commits the removal at once through doCheckin.
    HgRemove addCmd = new HgRemove( getPreferences(), getLocalWorkspace(), file );
    addCmd.executeCommand();
    doCheckin( sLocalPath, sComment );
  }

  // Get the latest revision from the file's history
  @Override
  protected String doGetWorkingRevision(String sLocalPath) throws SourceControlException {
    // Cached history is used when present; otherwise hg log limited to one entry fetches just the
    // newest revision of the file.
    HistoryTree history = getHistoryFromCache( sLocalPath );
    if( history == null ){
      File file = getLocalFile( sLocalPath, _props.getWorkspace() );
      HgLog logCmd = new HgLog( getPreferences(), _props.getWorkspace(), file );
      logCmd.setLimit( 1 );
      Map<File,HistoryTree> map = logCmd.log();
      // The log map is keyed by file, and the first history in it is taken.
      history = UCollection.getFirstElement( map.values() ); 
    }
    
    if( history != null && history.getCount() > 0 ){
      List<Revision> head = history.getHead();
      // The first revision of the head list is returned as the working revision.
      Revision rev = head.get( 0 );
      return rev.getName();
    }
    
    // Returned when no history or no revisions were found for the file.
    return "0000000000000000000000000000000000000000";
  }

  @Override
  protected List<Difference> doDiff( String sLocalPath ) throws SourceControlException {
    // Both shorter overloads forward null for the revisions they lack, and HgDiff receives each
    // revision's name or null where a revision is absent.
    return doDiff( sLocalPath, null );
  }

  @Override
  protected List<Difference> doDiff(String sLocalPath, Revision revision) throws SourceControlException {
    return doDiff( sLocalPath, revision, null );
  }

  @Override
  protected List<Difference> doDiff(String sMixedPath, Revision rev1, Revision rev2) throws SourceControlException {
    File file = getLocalFile( sMixedPath, _props.getWorkspace() );
    String sRev1 = rev1 != null ? rev1.getName() : null;
    String sRev2 = rev2 != null ? rev2.getName() : null;
    HgDiff diffCmd = new HgDiff( getPreferences(), getLocalWorkspace(), file, sRev1, sRev2, true );
    return diffCmd.diff();
  }

  @Override
  protected HistoryTree doGetHistory(String sMixedPath) throws SourceControlException {
    File file = getLocalFile( sMixedPath, _props.getWorkspace() );
    HgLog logCmd = new HgLog( getPreferences(), _props.getWorkspace(), file );
    Map<File,HistoryTree> map = logCmd.log(); 
    HistoryTree history = UCollection.getFirstElement( map.values() );
    // A missing or empty history is treated as a file unknown to the repository and raised as an
    // error instead of being returned.
    if( history == null || history.getCount() == 0 ){
      throw new SourceControlException( "File doesn't exist: " + sMixedPath );
    }
    return history;
  }

  @Override
  protected Map<String,HistoryTree> doGetHistory(String[] asMixedPaths, IProgressMonitor monitor) throws SourceControlException, InterruptedException {
    Map<String,HistoryTree> result = new HashMap<String, HistoryTree>();
    // The first path decides the mode for the whole batch: a relative first path sends every path
    // to the superclass, and an absolute one keeps them all here.
    if ( asMixedPaths.length == 0 ) {
      return result;
    } else if ( !new File( asMixedPaths[0] ).isAbsolute() ) {
      // The passed file is not a local path, using the default implementation
      return super.doGetHistory( asMixedPaths, monitor );
    }
    
    ProgressWrapper progress = new ProgressWrapper( monitor, this, 2, asMixedPaths.length );
  
    // mapping back to the original paths of the requested files
    Map<File, String> fileToOrigPath = new HashMap<File, String>();
    // hg log results come back keyed by File, so each File is mapped to the caller's exact string,
    // which becomes the key in the result map.
    for( String sPath : asMixedPaths ){
      fileToOrigPath.put( new File( sPath ),  sPath );
    }
    
    try{
      GroupedFileArrayIterator iterator = new GroupedFileArrayIterator( asMixedPaths );
      // Files are grouped by parent directory, and each nonempty group becomes one hg log call.
      iterator.setGroupByParentDir( true );
      while( iterator.hasNext() ){
        File[] aRequestArray = iterator.next();
        if( aRequestArray.length == 0 ){
          continue;
        }
        // Cancellation is checked before each group, and progress advances by the group's size.
        progress.checkCancel();
        progress.startWork( aRequestArray.length );
        HgLog logCmd = new HgLog( getPreferences(), getLocalWorkspace(), aRequestArray );
        Map<File,HistoryTree> map = logCmd.log();
        for( Map.Entry<File,HistoryTree> entry : map.entrySet() ) {
          File file = entry.getKey();
          String sOrigPath = fileToOrigPath.get( file );
          // Entries whose File does not equal a requested File are dropped; java.io.File equality
          // compares abstract paths, so log keys must use the same path form as the request.
          if( sOrigPath != null ){
            result.put( sOrigPath, entry.getValue() );
          }
        }
        progress.finishWork();
      }
    } finally {
      // Progress is closed even when a group fails or the loop ends early.
      progress.done();
    }

    return result;

  }

  @Override
  protected FileAnnotations doGetAnnotations( String sLocalPath ) throws SourceControlException {
    File file = new File( sLocalPath );
    HgAnnotate annotateCmd = new HgAnnotate( getPreferences(), getLocalWorkspace(), file );
    // The annotate command receives this instance while it builds the annotations.
    return annotateCmd.annotate( this );
  }

  @Override
  protected FilesStatuses doGetStatus( File[] aFiles, IProgressMonitor monitor ) throws SourceControlException, InterruptedException  {
    FilesStatuses result = new FilesStatuses();
    // An empty request returns an empty FilesStatuses without running hg.
    if( aFiles.length == 0 ){
      return result;
    }
    ProgressWrapper progress = new ProgressWrapper( monitor, this, 6, aFiles.length );
    try{
      // Uses the same per-directory grouping as the batch history: one hg status call per nonempty
      // group, with each group's statuses merged into one result.
      GroupedFileArrayIterator iterator = new GroupedFileArrayIterator( aFiles );
      iterator.setGroupByParentDir( true );
      while( iterator.hasNext() ){
        File[] aRequestArray = iterator.next();
        if( aRequestArray.length == 0 ){
          continue;
        }
        progress.checkCancel();
        progress.startWork( aRequestArray.length );
        HgStatus statusCmd = new HgStatus( getPreferences(), _props.getWorkspace(), aRequestArray );
        FilesStatuses statuses = statusCmd.status();
        result.addAll( statuses );
        progress.finishWork();
      }
    } finally{
      progress.done();
    }
    return result;
  }

  /**
   * Get branch name for a directory (and all its files)
   */
  @Override
  protected String doGetBranchName(File file) throws SourceControlException {
    HgBranch branchCmd = new HgBranch( getPreferences(), getLocalWorkspace(), file );
    return branchCmd.getBranch();
  }
  
  @Override
  protected File[] doExcludeIgnored(File[] aLocalPaths, IProgressMonitor progress) throws SourceControlException, InterruptedException {
    // Creation is synchronized on this instance so that concurrent callers build the ignore rules
    // only once.
    synchronized( this ){
      if( _hgIgnore == null ){
        _hgIgnore = new HgIgnore( getLocalWorkspace() );
      }
    }
    
    List<File> result = new ArrayList<File>( aLocalPaths.length );
    for( File file : aLocalPaths ) {
      // Files are matched against the ignore rules by workspace-relative path; a file with no such
      // path is kept, and so is any file the rules do not ignore.
      String path = SourceControlUtil.getRelativePath( file.getAbsolutePath(), getLocalWorkspace(), true );
      if( path == null || !_hgIgnore.isIgnored( path ) ) {
        result.add( file );
      }
    }
    
    return result.toArray( new File[result.size()] );
  }
  
  /**
   * Compare the current branch's contents to a reference branch.
   * @param dir A folder in the Mercurial repository.
   * @param sReferenceBranch The reference branch; an empty value is passed on as null.
   */
  @Override
  protected List<Change> doCompareWithBranch( File dir, String sReferenceBranch, IProgressMonitor monitor ) throws SourceControlException, InterruptedException {
    sReferenceBranch = UString.isEmpty( sReferenceBranch ) ? null : sReferenceBranch;
    HgDiffBranches diffCmd = new HgDiffBranches( getPreferences(), getLocalWorkspace(), dir, sReferenceBranch );
    // The branch diff command receives this instance while it builds the list of changes.
    return diffCmd.changes( this );
  }
  
  @Override
  /**
   * Return the default reference branch against which branch difference can be calculated.
   * Always returns an empty string.
   */
  protected String doGetDefaultReferenceBranch(File dir) throws SourceControlException {
    return "";
  }

  //
  // PRIVATE methods
  //

  private String getUser() {
    // Credentials must be HgRepositoryCredentials, and the user name becomes the commit author in
    // doCheckin.
    HgRepositoryCredentials creds = (HgRepositoryCredentials)getCredentials();
    return creds.getUser();
  }

  private String getLocalWorkspace() {
    // Workspace root read from the current repository properties; it is handed to the hg commands
    // and used for relative-path calculation.
    HgRepositoryProperties props = (HgRepositoryProperties)getProperties();
    return props.getWorkspace();
  }
  
  /**
   * Get local file path from a repository-oriented path
   */
  private static File getLocalFile( String sMixedPath, String sWorkspace ) {
    // A path inside the workspace, or the workspace itself, is used unchanged; anything else is
    // treated as repository-relative and joined to the workspace.
    if ( FileUtil.overlaps( sWorkspace, sMixedPath ) || FileUtil.samePath( sWorkspace, sMixedPath ) ) {
      //Support absolute path that is inside workspace folder
      return new File( sMixedPath );
    } else {
      // A leading separator is stripped so that the path joins under the workspace: when the first
      // check does not match, workspace /ws and path /src/A.java give /ws/src/A.java.
      if ( sMixedPath.startsWith( File.separator ) ) {
        sMixedPath = sMixedPath.substring( 1 );
      }
      // Windows file path support
      if ( UArch.archIsWindows() && sMixedPath.contains(":") ) {
        // On Windows, an absolute path with a drive such as C:\x\A.java that lies outside the
        // workspace would otherwise be joined under it, so it is returned unchanged with a
        // warning.
        File repoFile = new File( sMixedPath );
        if ( repoFile.isAbsolute() ) {
          Logger.getLogger().warn( "Invalid filename would be created: " + new File( sWorkspace, sMixedPath ) );
          Logger.getLogger().warn( "Using : " + sMixedPath );
          return repoFile;
        }
      }
      return new File( sWorkspace, sMixedPath );
    }
  }

  /**
   * Commit message used when the caller supplies a blank comment.
   */
  private static final String EMPTY_COMMIT = "Checking in files."; 

}
