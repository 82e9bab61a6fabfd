/*
 * Runs git ls-files, optionally on one path, and returns the tracked file names. Git prints each
 * name relative to the run directory, and list() rewrites each one as a path relative to the
 * workspace root. The command must run before the output is read, so list() both executes it and
 * parses it.
 */
package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

public class GitListFiles extends GitCommand {

  public GitListFiles(
    IScmPreferences prefs,
    String sWorkspace,
    File file ) {
    super( prefs, sWorkspace, file );
  }

  @Override
  protected String[] getCommand() throws SourceControlException {
    List<String> cmds = getBaseCommand();
    String path = getPath();
    // With no path, git lists every tracked file under the run directory.
    if( !UString.isEmptyTrimmed( path ) ) {
      cmds.add( path );
    }
    return cmds.toArray( UString.EMPTY );
  }

  private static final String CMD = "ls-files";

  @Override
  protected String getId() {
    return CMD;
  }

  public String[] list() throws SourceControlException {
    executeCommand();
    String out = getStdOut();
    List<String> result = new LinkedList<String>();
    BufferedReader buffer = new BufferedReader( new StringReader( out ) );
    String line = null;
    try {
      while( (line = buffer.readLine()) != null ) {
        // Joins the run directory and git's name to build an absolute path. With run directory
        // "/ws/sub" and line "a/b.txt", this gives "/ws/sub/a/b.txt", which is then re-expressed
        // relative to the workspace path.
        String absPath = getRunDirectory() + File.separator + line;
        String repPath = SourceControlUtil.getRelativePath( absPath, _workspace.getAbsolutePath(), true );
        result.add( repPath);
      }
    }
    catch( IOException e ) {
      // ignore
    }
    finally {
      // The reader is closed whether the loop ends normally or through the ignored IOException;
      // names read so far are still returned.
      UIO.close( buffer );
    }
    return UString.toArray( result );
  }
}
