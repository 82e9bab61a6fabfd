/*
 * Carries out source-control operations on a Mercurial workspace by building command objects
 * (status, commit, cat, log, diff, annotate and others) from the SCM preferences and the workspace
 * path, running them, and returning their parsed results. getLocalFile turns caller paths into
 * local files: paths already inside the workspace are kept, and repository-relative paths are
 * joined onto it. Add and remove each end in a commit through doCheckin. Batch history and status
 * requests are split into groups by parent directory, and a ProgressWrapper reports each group and
 * checks for cancellation before it runs. Ignore rules are loaded on first use and kept for the
 * instance.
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

/**
 * Mercurial source control.
 */
public class HgSourceControl extends AbstractSourceControl implements ISourceControl2
{
  /**
   * The cast in the constructor throws ClassCastException if the repository description carries
   * properties of another vendor.
   */
  private final HgRepositoryProperties _props;
  /**
   * Built on the first doExcludeIgnored call, under the instance lock, and reused after that.
   */
  private HgIgnore _hgIgnore = null;
  
  /**
   * Creates Mercurial source control.
   * 
   * @param repository repository description
   * @param preferences SCM configuration preferences
   */
  protected HgSourceControl( RepositoryDescription repository, IScmPreferences preferences )
  {
    super( repository, preferences );
    _props = (HgRepositoryProperties)repository.getRepositoryProperties();
  }

  @Override
  protected void doCheckConnection() throws SourceControlException
  {
    // A status run over the whole workspace stands in for a connection test; any non-zero exit
    // code is reported as an unreadable workspace with a localized message.
    String     sWorkspace = getLocalWorkspace();
    HgStatus   statusCmd  = new HgStatus( _preferences, sWorkspace, new File( sWorkspace ) );
    
    if( statusCmd.executeCommand() != 0 ) {
      String sMessage = NLS.getFormatted( 
        com.ellelia.xtest.scontrol.ui.Messages.WORKSPACE_READ_FAIL, sWorkspace );
      throw new ExplainedSourceControlException( sMessage );
    }
  }
  
  @Override
  protected boolean doIsControlled( String sMixedPath ) throws SourceControlException 
  {
    // Returns true as soon as the status run lists at least one controlled file for the path, so a
    // directory path qualifies if any entry under it is reported as controlled.
    File            file            = getLocalFile( sMixedPath, _props.getWorkspace() );
    HgStatus        statusCmd       = new HgStatus( getPreferences(), _props.getWorkspace(), file );
    FilesStatuses   status          = statusCmd.status();
    List<File>      controlled      = status.getControlled();
    
    if( controlled.size() > 0 ) {
      return true;
    }
    return false;
  }

  @Override
  protected boolean doIsEditable( String sLocalPath ) throws SourceControlException 
  {
    // Always true, and doSetEditable does nothing, so callers need no separate edit step before
    // changing a file.
    return true;
  }

  @Override
  protected void doSetEditable( String sLocalPath, String sComment ) throws SourceControlException 
  { 
  }

  @Override
  protected String[] doListFiles( String sMixedPath, boolean bRecursive ) throws SourceControlException
  {
    File         file   = getLocalFile( sMixedPath, _props.getWorkspace() );
    HgStatus     status = new HgStatus( getPreferences(), _props.getWorkspace(), file );
    
    return( status.listFiles( bRecursive ) );
  }
  
  @Override
  protected String doGetRepositoryPath( String sLocalPath ) throws SourceControlException
  {
    // A null relative path means the file lies outside the workspace; the exception names both the
    // file and the workspace root.
    String sPath = SourceControlUtil.getRelativePath( sLocalPath, getLocalWorkspace(), true );
    if( sPath == null ) {
      throw new SourceControlException( "Failed to get repository path for file: "+sLocalPath+". Workspace Root="+getLocalWorkspace() );
    }
    return sPath;
  }
  
  @Override
  protected void doCheckin( String sLocalPath, String sComment ) throws SourceControlException
  {
    File       file  = new File( sLocalPath );
    String     comment = sComment;
    
    // A null, empty or whitespace-only comment is replaced by EMPTY_COMMIT, so every commit has a
    // message.
    if( UString.isEmptyTrimmed( comment ) ) {
      comment = EMPTY_COMMIT;
    }

    HgCommit commitCmd = new HgCommit( getPreferences(), getLocalWorkspace(), file, getUser(), comment );
    // hg commit exits with 1 when nothing changed; higher codes are failures.
    if( commitCmd.executeCommand() > 1 ) {
      throw new SourceControlException( "Failed to commit file: "+sLocalPath );
    }
  }
  
  @Override
  protected void doUpdate( String sLocalPath, boolean bOverwriteLocalModifications ) throws SourceControlException
  {
    File       file  = new File( sLocalPath );
    HgCommand  updateCmd;
    // With overwrite, HgRevert runs and local edits are discarded; otherwise HgUpdate runs with
    // its flag set to false.
    if( bOverwriteLocalModifications ) {
      updateCmd = new HgRevert( getPreferences(), getLocalWorkspace(), file );
    }
    else {
      updateCmd = new HgUpdate( getPreferences(), getLocalWorkspace(), file, false );
    }
    
    updateCmd.executeCommand();
  }
  
  /**
   * {@inheritDoc}
   * 
   * @throws com.ellelia.xtest.scontrol.api.extensions.ExplainedSourceControlException
   */
  @Override
  protected void doUpdateToStream( String sRepositoryPath, String sRevision, OutputStream out )
    throws SourceControlException
  {
    InputStream in = null;
    try {
      File file = getLocalFile( sRepositoryPath, getLocalWorkspace() );
      HgCat catCmd = new HgCat( getPreferences(), getLocalWorkspace(), file, sRevision );
  
      in = catCmd.cat();
    }
    catch (SourceControlException sce) {
      Logger.getLogger().warn(sce.getMessage());

      String sURL = ((HgRepositoryProperties)getProperties()).getURL();
      if ( UString.isNonEmpty(sURL) ) {
        String sRev = UString.isNonEmpty(sRevision)?sRevision:"tip";
        String sFileURL = NLS.getFormatted("{0}/raw-file/{1}/{2}", sURL, sRev, sRepositoryPath); //NON-NLS-1$

        Logger.getLogger().info("Fetching file content from: " + sFileURL); //NON-NLS-1$
        try {
          URL fileURL = new URL(sFileURL);
          in = SHttpClient.openStream(fileURL);
        }
        catch (MalformedURLException me) {
          Logger.getLogger().warn(me.getMessage());
        }
        catch (IOException ioe) {
          Logger.getLogger().warn(ioe.getMessage());
        }
      }
    }

    // A null stream means neither source produced content, which becomes an
    // ExplainedSourceControlException built from HG_CAT_NOTE with the path and revision.
    if( in != null ) {
      try {
        IOUtils.copy( in, out );
      }
      catch( IOException ioe ) {
        throw new SourceControlException( ioe );
      }
    }
    else {
      String sMessage = NLS.getFormatted( Messages.HG_CAT_NOTE, sRepositoryPath, sRevision );
      throw new ExplainedSourceControlException( sMessage );
    }
  }
  
  @Override
  protected void doAdd( String sLocalPath, String sComment ) throws SourceControlException
  {
    File    file   = new File( sLocalPath );
    HgAdd   addCmd = new HgAdd( getPreferences(), getLocalWorkspace(), file );
    // Adding is followed at once by doCheckin, so the same blank-comment rule and exit-code check
    // apply to the add.
    addCmd.executeCommand();
    doCheckin( sLocalPath, sComment );
  }

  @Override
  protected void doAddDir( String sLocalPath, String sComment, boolean bRecursive ) throws SourceControlException 
  {
    // directories are added the same way as files, the recursive flag is not used
    doAdd(sLocalPath, sComment);
  }
 
  @Override
  protected void doRemove( String sLocalPath, String sComment ) throws SourceControlException
  {
    File         file   = new File( sLocalPath );
    // Mirrors doAdd: the file is scheduled for removal and then committed.
    HgRemove  addCmd = new HgRemove( getPreferences(), getLocalWorkspace(), file );
    addCmd.executeCommand();
    doCheckin( sLocalPath, sComment );
  }
  
  @Override
  protected String doGetWorkingRevision( String sLocalPath ) throws SourceControlException 
  {
    // A cached history is used when present; otherwise HgLog with a limit of 1 fetches only the
    // latest entry, and the first entry of the history's head gives the revision name.
    HistoryTree history = _historyCache.get( sLocalPath );

    if( history == null ) {
      File historyFile = getLocalFile( sLocalPath, _props.getWorkspace() ); 
      HgLog log  = new HgLog( getPreferences(), _props.getWorkspace(), historyFile );
      log.setLimit( 1 );

      Map<File, HistoryTree> map = log.log();
      history = UCollection.getFirstElement( map.values() );
    }

    if( history != null && history.getCount() > 0 ) {
      List<Revision> head = history.getHead();
      Revision rev = head.get( 0 );
      return rev.getName();
    }

    // Returned when no history, or an empty one, is found for the path.
    return "0000000000000000000000000000000000000000"; //NON-NLS-1$
  }

  @Override
  protected List<Difference> doDiff( String sLocalPath ) throws SourceControlException 
  {
    return doDiff( sLocalPath, null );
  }

  @Override
  protected List<Difference> doDiff( String sLocalPath, Revision revision ) throws SourceControlException 
  {
    return doDiff( sLocalPath, revision, null );
  }
  
  @Override
  protected List<Difference> doDiff(String sMixedPath, Revision rev1, Revision rev2) throws SourceControlException
  {
    // The one- and two-argument overloads pass null for revisions they lack, and HgDiff receives
    // null for each of those.
    File    file = getLocalFile( sMixedPath, _props.getWorkspace() );

    String sRev1 = rev1 != null ? rev1.getName() : null;
    String sRev2 = rev2 != null ? rev2.getName() : null;

    HgDiff diff = new HgDiff(getPreferences(), getLocalWorkspace(), file, sRev1, sRev2, true );
    return diff.diff();
  }
  
  @Override
  protected HistoryTree doGetHistory( String sMixedPath ) throws SourceControlException
  {
    File historyFile = getLocalFile( sMixedPath, _props.getWorkspace() ); 
    HgLog logCmd  = new HgLog( getPreferences(), _props.getWorkspace(), historyFile );
    Map<File, HistoryTree> map = logCmd.log();

    // Only the first history in the log result is used. A missing or empty history is reported as
    // a nonexistent file.
    HistoryTree history = UCollection.getFirstElement( map.values() );
    if ( history == null || history.getCount() == 0 )
    {
      throw new SourceControlException( "File doesn't exist: " + sMixedPath);
    }

    return history;
  }

  @Override
  protected Map<String, HistoryTree> doGetHistory( String[] asMixedPaths, IProgressMonitor monitor )
    throws SourceControlException, InterruptedException
  {
    // An empty request returns an empty map. Only the first path is checked: if it is relative,
    // the whole batch goes to the superclass.
    Map<String, HistoryTree> result = new HashMap<String, HistoryTree>();
    if( asMixedPaths.length == 0 ) {
      return result;
    }
    if( !new File( asMixedPaths[0] ).isAbsolute() ) {
      return super.doGetHistory( asMixedPaths, monitor );
    }

    ProgressWrapper progress = new ProgressWrapper( monitor, this, 2, asMixedPaths.length );
    // Maps each File back to the caller's own string so results are keyed by the paths given;
    // entries HgLog reports for files not in this map are dropped.
    Map<File, String> fileToOrigPath = new HashMap<File, String>();
    for( String sPath : asMixedPaths ) {
      fileToOrigPath.put( new File( sPath ), sPath );
    }
    try {
      GroupedFileArrayIterator iterator = new GroupedFileArrayIterator( asMixedPaths );
      iterator.setGroupByParentDir( true );
      while( iterator.hasNext() ) {
        File[] aRequestArray = iterator.next();
        if( aRequestArray.length == 0 ) {
          continue;
        }
        
        progress.checkCancel();
        progress.startWork( aRequestArray.length );
        
        HgLog logCmd = new HgLog( getPreferences(), getLocalWorkspace(), aRequestArray );
        Map<File, HistoryTree> map = logCmd.log();
        for( Map.Entry<File, HistoryTree> entry : map.entrySet() ) {
          File file = entry.getKey();
          String sOrigPath = fileToOrigPath.get( file );
          if( sOrigPath != null ) {
            result.put( sOrigPath, entry.getValue() );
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

  @Override
  protected FileAnnotations doGetAnnotations( String sLocalPath ) throws SourceControlException
  {
    File           file        = new File( sLocalPath );
    HgAnnotate     annotateCmd = new HgAnnotate( getPreferences(), getLocalWorkspace(), file );
    
    return annotateCmd.annotate( this );
  }
  
  @Override
  protected FilesStatuses doGetStatus( File[] aFiles, IProgressMonitor monitor ) 
    throws SourceControlException, InterruptedException
  {
    // Each group's statuses are merged into one result through addAll.
    FilesStatuses result = new FilesStatuses();
    // nothing to query for an empty request
    if( aFiles.length == 0 ) {
      return result;
    }
    
    ProgressWrapper progress = new ProgressWrapper( monitor, this, 6, aFiles.length );
    try {
      GroupedFileArrayIterator iterator = new GroupedFileArrayIterator( aFiles );
      iterator.setGroupByParentDir( true );
      while( iterator.hasNext() ) {
        File[] aRequestArray = iterator.next();
        if( aRequestArray.length == 0 ) {
          continue;
        }
        
        progress.checkCancel();
        progress.startWork( aRequestArray.length );
    
        HgStatus statusCmd  = new HgStatus( getPreferences(), _props.getWorkspace(), aRequestArray );
        FilesStatuses statuses = statusCmd.status();
        result.addAll( statuses );
        
        progress.finishWork();
      }
      
      return result;
    }
    finally {
      progress.done();
    }
  }
  
  @Override
  protected String doGetBranchName( File file ) throws SourceControlException
  {
    HgBranch   branchCmd = new HgBranch( getPreferences(), getLocalWorkspace(), file );
    return branchCmd.getBranch();
  }
  
  @Override
  protected File[] doExcludeIgnored( File[] aLocalPaths, IProgressMonitor progress ) 
    throws SourceControlException, InterruptedException 
  {
    // The lock makes sure only one HgIgnore is created even when several threads call this at
    // once.
    synchronized( HgSourceControl.this ) {
      if( _hgIgnore == null ) {
        _hgIgnore = new HgIgnore( getLocalWorkspace() );
      }
    }
    
    List<File> result = new ArrayList<File>( aLocalPaths.length );
    for( File file : aLocalPaths ) {
      // A file whose path cannot be made relative to the workspace, meaning it lies outside it, is
      // always kept.
      String path = SourceControlUtil.getRelativePath( file.getAbsolutePath(), getLocalWorkspace(), true );
      if( path == null || !_hgIgnore.isIgnored( path ) ) {
        result.add( file );
      }
    }
    
    return result.toArray( new File[result.size()] );
  }
  
  @Override
  protected List<Change> doCompareWithBranch( File dir, String sTargetBranch, IProgressMonitor monitor ) 
    throws SourceControlException, InterruptedException
  {
    HgDiffBranches diffCmd = new HgDiffBranches( getPreferences(), getLocalWorkspace(), dir, sTargetBranch );
    return diffCmd.changes( this );
  }
  
  /**
   * Assumes the credentials are HgRepositoryCredentials; any other type fails with
   * ClassCastException.
   */
  private String getUser()
  {
    return ((HgRepositoryCredentials)getCredentials()).getUser(); 
  }
  
  private String getLocalWorkspace()
  {
    HgRepositoryProperties props = (HgRepositoryProperties)getProperties();
    return props.getWorkspace();
  }
  
  /**
   * With workspace "/w", the path "/w/a.txt" overlaps the workspace and is used as is, while
   * "/a.txt" loses its leading separator and becomes "/w/a.txt".
   */
  private static File getLocalFile( String sMixedPath, String sWorkspace )
  {
    if( FileUtil.overlaps( sWorkspace, sMixedPath ) || FileUtil.samePath( sWorkspace, sMixedPath ) ) {
      return new File( sMixedPath );
    }
    if( sMixedPath.startsWith( File.separator ) ) {
      sMixedPath = sMixedPath.substring( 1 );
    }
    
    // on native Windows, if repo-path start with a disk-letter, we prefer to open that path
    if( UArch.archIsWindows() && sMixedPath.contains( ":" ) ) { //NON-NLS-1$
      File repoFile = new File( sMixedPath );
      if( repoFile.isAbsolute() ) {
        Logger.getLogger().warn( "Invalid filename would be created: " + new File( sWorkspace, sMixedPath ) ); //NON-NLS-1$
        Logger.getLogger().warn( "Using : " + sMixedPath ); //NON-NLS-1$
        return repoFile;
      }
    }
    
    return new File( sWorkspace, sMixedPath );
  }
  
  /**
   * Commit message used by doCheckin when the caller gives none.
   */
  private static final String    EMPTY_COMMIT = "Checking in files."; //NON-NLS-1$
}
