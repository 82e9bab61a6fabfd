/*
 * Asks Mercurial for the current branch name, running in the directory that holds the given file
 * or in the directory itself.
 */
package com.ellelia.xtest.scontrol.internal.mercurial.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.io.File;
import java.util.List;

public class HgBranch extends HgCommand {

  private static final String CMD = "branch";

  public HgBranch( IScmPreferences preferences, String sWorkspaceRoot, File file ) {
    super( preferences, sWorkspaceRoot, file );
    // Replaces the run directory chosen by the superclass. For /ws/src/A.java it becomes /ws/src,
    // and for a directory it is that directory's absolute path.
    String sRunDir = file.isFile() ? file.getParent() : file.getAbsolutePath();
    setRunDirectory( sRunDir );
  }

  public String getBranch() throws SourceControlException {
    executeCommand();
    String out = getStdOut();
    // Trimming removes the trailing newline that hg prints after the name.
    return out.trim();
  }

  @Override
  protected String[] getCommand() {
    List<String> com = getBaseCommand();
    return UString.toArray( com );
  }

  @Override
  protected String getId() {
    return CMD;
  }
}
