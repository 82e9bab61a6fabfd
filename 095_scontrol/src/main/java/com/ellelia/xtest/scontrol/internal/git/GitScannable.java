package com.ellelia.xtest.scontrol.internal.git;

import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.scanner.IScanProcessor;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitLog;
import com.ellelia.xtest.scontrol.scanner.RevisionScannableSourceControl;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

/**
 * Scans and fetches history through command-line Git against the configured local workspace.
 */
public class GitScannable extends RevisionScannableSourceControl {

  /**
   * Taken from the description, which the constructor expects to hold Git properties.
   */
  private final GitRepositoryProperties _props;
  private final GitSourceControl _sc;

  public GitScannable( RepositoryDescription desc, IScmPreferences preferences ) {
    super( desc );
    _props = (GitRepositoryProperties)desc.getRepositoryProperties(); //not null
    _sc = new GitSourceControl( desc, preferences );
  }

  @Override
  protected void doScanHistory( IScanProcessor processor, String sRepositoryPath, String sBranch, long after, long before ) throws SourceControlException {
    // History is read from the configured workspace, limited by branch and by the after/before
    // timestamps.
    GitLog logCmd = new GitLog( _sc.getPreferences(), _props.getWorkspace(), sRepositoryPath, sBranch, after, before, -1, true );
    logCmd.log( processor );
  }

  /**
   * Retrieves file contents.
   *
   * @param sRepositoryPath the location of the file
   * @param sRevision a revision number to fetch or <code>null</code> if not specified
   * @param out the stream the contents are written to
   */
  @Override
  protected void doUpdateToStream( String sRepositoryPath, String sBranch, String sRevision, OutputStream out ) throws SourceControlException {
    // File contents are read from the workspace repository. A null revision means none is
    // specified.
    GitSourceControl.getContents( _sc.getPreferences(), _props.getWorkspace(), sRepositoryPath, sRevision, out );
  }

  public void update( List<String> scanDirectories ) throws SourceControlException {
    //Assume scanable has workspace initialized, simply update the whole workspace
    File workspace = new File( _props.getWorkspace() );
    _sc.update( workspace, true, EmptyProgressMonitor.getInstance() );
  }

  public String getRepositoryPath( String sLocalPath ) throws SourceControlException {
    File file = new File( sLocalPath );
    return _sc.getRepositoryPath( file ).toExternalForm();
  }

  /**
   * Cleanup is a no-op, so the workspace stays on disk for later scans.
   */
  public void cleanup() throws SourceControlException {
    // the current workspace is left in place
  }

}
