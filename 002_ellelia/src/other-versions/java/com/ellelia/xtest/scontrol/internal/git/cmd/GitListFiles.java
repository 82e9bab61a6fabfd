/*
 * Lists the files git tracks under a path and returns them relative to the workspace. list() runs
 * ls-files and reads each output line, which is relative to the run directory. Each line is made
 * absolute, then turned back into a workspace-relative path through
 * SourceControlUtil.getRelativePath.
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
  
  private static final String CMD = "ls-files";
  
  public GitListFiles( IScmPreferences prefs, String sWorkspace, File path ) {
    super( prefs, sWorkspace, path );
  }
  
  @Override
  protected String[] getCommand() throws SourceControlException {
    List<String> cmds = getBaseCommand();
    cmds.add(getPath());
    return cmds.toArray( UString.EMPTY );
  }
  
  @Override
  protected String getId() {
    return CMD;
  }
  
  public String[] list() throws SourceControlException {
    executeCommand();
    String out = getStdOut();

    List<String> result = new LinkedList<String>();
    BufferedReader buffer = new BufferedReader( new StringReader(out) );
    
    String line = null;
    try {
      line = buffer.readLine();
      while(line != null) {
        // A run directory /ws/mod and the line src/A.java give /ws/mod/src/A.java before the path
        // is made relative to the workspace.
        String absPath = getRunDirectory() + File.separator + line;
        String repPath = SourceControlUtil.getRelativePath( absPath, _workspace.getAbsolutePath(), true );
        
        result.add(repPath);
        line = buffer.readLine();
      }
    }
    catch (IOException ex) {
      // ignore
    }
    finally {
      UIO.close(buffer);
    }
    return UString.toArray(result);
  }
}
