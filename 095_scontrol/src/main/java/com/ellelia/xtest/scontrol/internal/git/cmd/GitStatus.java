package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.io.FileExistenceStatus;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.FileStatus;
import com.ellelia.xtest.scontrol.api.FilesStatuses;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.git.GitUtil;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Gets the statuses of tracked and untracked project files using GIT command.
 * Retrieve the status of the given files.
 */
public class GitStatus extends GitCommand {

  /**
   * Construct the command.
   * 
   * @param prefs Git preferences.
   * @param sWorkspace Workspace to search in.
   * @param file Files for which to check status.
   */
  public GitStatus( IScmPreferences prefs, String sWorkspace, File file ) {
    this( prefs, sWorkspace, new File[]{ file } );
  }

  /**
   * Construct the command.
   * 
   * @param prefs Git preferences.
   * @param sWorkspace Workspace to search in.
   * @param files Files for which to check status.
   */
  public GitStatus( IScmPreferences prefs, String sWorkspace, File[] files ) {
    super( prefs, sWorkspace );
    for( File file : files ) {
      // Files outside the workspace are dropped silently and get no status at all, not even
      // NOT_CONTROLLED.
      if( FileUtil.overlaps( sWorkspace, file.getAbsolutePath() ) ) {
        _files.add( file );
      }
    }
    _context = prefs.getContext();
    // Runs in the submodule root holding the files, so output paths are relative to that directory
    // and not to the workspace.
    File rootDir = GitSubmodules.getRootDir( _workspace, _files );
    setRunDirectory( rootDir.getAbsolutePath() );
  }

  /**
   * Get statuses for the given files.
   * 
   * @return Statuses for the given files. Never <code>null</code>.
   * @throws SourceControlException For some processing problems.
   */
  public FilesStatuses status() throws SourceControlException {
    executeCommand();
    final String sOutput = getStdOut();

    // Parsed paths are resolved against the run directory, which must match how getCommand built
    // its relative arguments.
    FilesStatuses result = parseOutput( sOutput, getRunDirectory() );
    for( File file : _files ) {
      // Files that git did not list are clean or ignored; their status is taken from the file
      // system below.
      if( result.hasStatus( file ) ) {
        // already added
        continue;
      }
      final FileExistenceStatus existenceStatus = FileUtil.existsCaseSensitive( file );
      if( existenceStatus == FileExistenceStatus.EXISTS_EQUAL_CASE ) {
        result.addStatus( file, new FileStatus( true, false ) );
      } else if( existenceStatus == FileExistenceStatus.EXISTS_CASE_INCOMPATIBLE ) {
        // file exists only with a different case, report the setup problem and treat it as not controlled
        GitUtil.reportCaseInconsistencySetupProblem( _context, file );
        result.addStatus( file, FileStatus.NOT_CONTROLLED );
      } else {
        result.addStatus( file, FileStatus.NOT_CONTROLLED );
      }
    }
    return result;
  }

  @Override
  protected String[] getCommand() throws SourceControlException {
    List<String> cmds = getBaseCommand();
    // Porcelain output keeps a stable short-status format that parseOutput depends on.
    cmds.add( "--porcelain" ); //$NON-NLS-1$
    for( File file : _files ) {
      String sLocalPath = file.getAbsolutePath();
      // Paths outside the run directory fall back to absolute paths.
      String sRelativePath = SourceControlUtil.getRelativePath( sLocalPath, getRunDirectory(), true );
      if( sRelativePath != null ) {
        cmds.add( sRelativePath );
      } else {
        cmds.add( sLocalPath );
      }
    }
    return cmds.toArray( UString.EMPTY );
  }

  @Override
  protected String getId() {
    return CMD;
  }

  private static FilesStatuses parseOutput( String sOutput, String runDirectory ) {
    final FilesStatuses result = new FilesStatuses();
    final StringTokenizer tokenizer = new StringTokenizer( sOutput, "\r\n" ); //$NON-NLS-1$
    while( tokenizer.hasMoreTokens() ) {
      // Trimming removes the leading space of codes such as " M", so the first token is just the
      // status letters.
      String sLine = tokenizer.nextToken().trim();
      if( UString.isEmptyTrimmed( sLine ) ) {
        continue;
      }

      final int index = sLine.indexOf( " " ); //$NON-NLS-1$
      // A line without a space, or one starting with a space, has no status code and is skipped.
      if( index <= 0 ) {
        Logger.getLogger().warn( "Invalid status line: " + sLine ); //$NON-NLS-1$
        continue;
      }

      final String sStatus = sLine.substring( 0, index );
      // Renamed entries such as "R a -> b" use the new path "b".
      String sPath = sLine.substring( index + 1 );
      final int arrow = sPath.indexOf( " -> " ); //$NON-NLS-1$
      if( sStatus.startsWith( "R" ) && ( arrow >= 0 ) ) { //$NON-NLS-1$
        sPath = sPath.substring( arrow + 4 );
      }

      File file = new File( runDirectory, sPath );
      // Newly added files are reported as not controlled, the same as untracked files.
      if( isUntracked( sStatus ) ) {
        result.addStatus( file, FileStatus.NOT_CONTROLLED );
      } else if( isModified( sStatus ) ) {
        result.addStatus( file, new FileStatus( true, true ) );
      } else {
        result.addStatus( file, new FileStatus( true, false ) ); // assume it is controlled
      }
    }
    return result;

  }

  private static boolean isModified( String sStatus ) {
    // Any modified, deleted or renamed code counts, including combined codes such as "MM" or "AM".
    return ( sStatus.indexOf( 'M' ) >= 0 ) || ( sStatus.indexOf( 'D' ) >= 0 ) || ( sStatus.indexOf( 'R' ) >= 0 );
  }

  private static boolean isUntracked( String sStatus ) {
    if( "??".equals( sStatus ) || "A".equals( sStatus ) ) { //$NON-NLS-1$ //$NON-NLS-2$
      return true;
    }
    return false;
  }

  private final List<File> _files = new ArrayList<File>(); // Arguments needed for querying Git.
  private final IParasoftServiceContext _context;
  private static final String CMD = "status"; //$NON-NLS-1$
}
