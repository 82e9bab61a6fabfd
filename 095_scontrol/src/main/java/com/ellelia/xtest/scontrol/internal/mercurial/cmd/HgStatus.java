/*
 * Runs hg status -A over the workspace paths of the given files and turns its output into per-file
 * statuses. status and listFiles each execute the command, read stdout and hand it to parseOutput,
 * which resolves each reported path against the run directory. status then marks any requested
 * file that hg did not mention as NOT_CONTROLLED. listFiles instead returns workspace-relative
 * paths of controlled files and skips the requested files themselves.
 */
package com.ellelia.xtest.scontrol.internal.mercurial.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.FileStatus;
import com.ellelia.xtest.scontrol.api.FilesStatuses;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class HgStatus extends HgCommand {
  private static final String CMD = "status";

  public HgStatus( IScmPreferences prefs, String sWorkspace, File ... files ) {
    super( prefs, sWorkspace, files );
  }

  public FilesStatuses status() throws SourceControlException {
    // make the call
    executeCommand();
    // parse the output
    String sOutput = getStdOut();
    FilesStatuses result = HgStatus.parseOutput( sOutput, getRunDirectory() );

    // if the result does not contain information about a file then we assume it is not controlled
    for( File file : _aFiles ) {
      if( !result.hasStatus( file ) ) {
        result.addStatus( file, FileStatus.NOT_CONTROLLED );
      }
    }
    return result;
  }

  public String[] listFiles( boolean bRecursive ) throws SourceControlException {
    // make the call
    executeCommand();
    // parse the output
    final String sOutput = getStdOut();
    FilesStatuses status = HgStatus.parseOutput( sOutput, getRunDirectory() );
    // The requested files serve as directories here. They are left out of the result, and when
    // bRecursive is false only their direct children are kept.
    Set<File> dirs = new HashSet<File>();
    dirs.addAll( Arrays.asList( _aFiles ) );

    List<String> result = new ArrayList<String>();
    for( File file : status.getControlled() ) {
      if( dirs.contains( file ) )
        continue;
      String absPath = file.getAbsolutePath();
      // Returned paths are relative to the workspace root, not to the run directory that
      // parseOutput used.
      String repoPath = SourceControlUtil.getRelativePath( absPath, _workspace.getAbsolutePath(), true );
      if( bRecursive ) {
        result.add( repoPath );
      }
      else if( dirs.contains( file.getParentFile() ) ) {
        result.add( repoPath );
      }
    }
    return UString.toArray( result );
  }

  protected String[] getCommand() {
    List<String> paths = getWorkspacePaths();
    // With no workspace paths, UString.EMPTY is returned instead of a bare status command, which
    // would cover the whole working directory.
    if( paths.isEmpty() ) {
      return UString.EMPTY;
    }
    List<String> cmd = getBaseCommand();
    cmd.add( "-A" ); // show all files
    for( String path : paths ) {
      cmd.add( path );
    }
    return UString.toArray( cmd );
  }

  protected String getId() {
    return CMD;
  }

  /**
   * Example of expected output:
   * <br>M build.xml
   * <br>C src/com/ellelia/xtest/scontrol/api/SchemeManager.java
   * <br>C src/com/ellelia/xtest/scontrol/api/UccSchemeManager.java
   * <br>C src/com/ellelia/xtest/scontrol/util/SourceControlUtil.java
   */
  public static FilesStatuses parseOutput( String sOutput, String sPprefix ) {
    FilesStatuses result = new FilesStatuses();
    StringTokenizer tokenizer = new StringTokenizer( sOutput, "\r\n" ); //$NON-NLS-1$
    while( tokenizer.hasMoreTokens() ) {
      String sLine = tokenizer.nextToken();
      if( UString.isEmptyTrimmed( sLine ) ) {
        continue;
      }
      // A valid line is a one-character code, one space, then the path, so the first space must be
      // at index 1. For example, "M build.xml" gives status M and path build.xml, while "MM x" is
      // skipped.
      int i = sLine.indexOf( " " );
      if( i != 1 ) {
        continue; // invalid line
      }
      String sStatus = sLine.substring( 0, 1 );
      String sPath = sLine.substring( 2 );
      File file = new File( sPprefix, sPath );
      // Codes counted by isUntracked map to NOT_CONTROLLED and M maps to controlled and modified.
      // Any other code, such as C, maps to controlled and unmodified.
      if( isUntracked( sStatus ) ) {
        result.addStatus( file, FileStatus.NOT_CONTROLLED );
      }
      else if( isModified( sStatus ) ) {
        result.addStatus( file, new FileStatus( true, true ) );
      }
      else {
        result.addStatus( file, new FileStatus( true, false ) );
      }
    }
    return result;
  }

  private static boolean isModified( String sStatus ) {
    return "M".equals( sStatus );
  }

  /**
   * Added (A), removed (R), ignored (I) and unknown (?) entries all count as not controlled here.
   */
  private static boolean isUntracked( String sStatus ) {
    if( "?".equals( sStatus ) || "A".equals( sStatus ) || "R".equals( sStatus ) || "I".equals( sStatus ) ) {
      return true;
    }
    return false;
  }

}
