/*
 * Lists the files and directories Git ignores in the workspace by running a dry-run clean and
 * parsing its report. getIgnored executes the command, and parse turns each "Would remove" line
 * into a File under the workspace.
 */
package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Check git clean output
 */
public class GitClean extends GitCommand {

  private static final String GIT_CLEAN_OUTPUT_LINE_PREFIX = "Would remove ";
  private static final String CMD = "clean";
  
  public GitClean(IScmPreferences prefs, String sWorkspace) {
    super(prefs,sWorkspace);
  }
  /**
   * Override the base command to add the exclusive clean specific arguments
   */
  @Override
  protected String[] getCommand() throws SourceControlException {
    List<String> cmds = getBaseCommand();
    // -n only reports instead of deleting, -d includes directories and -X limits the report to
    // ignored paths.
    cmds.add("-ndX"); 
    return cmds.toArray(new String[cmds.size()]);
  }

  public Set<File> getIgnored() throws SourceControlException {
    executeCommand();
    String out = getStdOut();
    return parse(out);
  }
  
  private Set<File> parse(String out){
    Set<File> ignoredPaths = new HashSet<>();
    StringTokenizer tokenizer = new StringTokenizer(out,"\r\n");
    while(tokenizer.hasMoreTokens()){
      String sLine = tokenizer.nextToken().trim();
      if(UString.isEmptyTrimmed(sLine)){
        continue;
      }
      // Lines without the prefix are skipped; "Would remove build/" becomes File(workspace,
      // "build/"). The set collapses duplicates and stays empty when the output is empty.
      if(sLine.startsWith(GIT_CLEAN_OUTPUT_LINE_PREFIX)){
        String sPath = sLine.replace(GIT_CLEAN_OUTPUT_LINE_PREFIX, "");
        File file = new File(_workspace,sPath);
        ignoredPaths.add(file);
      }
    }
    return ignoredPaths;
  }
  
  @Override
  protected String getId() {
    return CMD;
  }
}
