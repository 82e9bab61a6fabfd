/*
 * Runs git diff for one workspace file and parses the result with the SVN diff parser. getCommand
 * chooses the revision argument from the constructor values. diff() then executes the command,
 * splits stdout into lines, trims the first hunk header and hands the list to
 * SVNDiffParser.parseDiffOutput.
 */
package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.Difference;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.git.GitSourceControl;
import com.ellelia.xtest.scontrol.internal.svn.SVNDiffParser;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class GitDiff extends GitCommand {
  
  private static final String CMD = "diff";
  
  private final String _sFirstRev;
  private final String _sSecondRev;
  private final boolean _bIgnoreWhitespaces;
  
  public GitDiff( IScmPreferences prefs, String sWorkspace, String sLocalPath, String sFirstRev, String sSecondRev, boolean bIgnoreWhitespaces ) {
    super( prefs, sWorkspace, GitSourceControl.getLocalFile( sLocalPath, sWorkspace ) );
    _sFirstRev = sFirstRev;
    _sSecondRev = sSecondRev;
    _bIgnoreWhitespaces = bIgnoreWhitespaces;
  }
  
  @Override
  protected String[] getCommand() throws SourceControlException {
    List<String> cmds = getBaseCommand();
    if (_bIgnoreWhitespaces) {
      cmds.add( "-w" );
    }
    // Two revisions give "A..B", and the first alone is passed by itself. A second revision
    // without a first is ignored, and with neither, git compares the working tree with the index.
    if (_sFirstRev != null && _sSecondRev != null) {
      cmds.add( _sFirstRev + ".." + _sSecondRev );
    }
    else if (_sFirstRev != null) {
      cmds.add( _sFirstRev );
    }
    cmds.add( getPath() );
    return cmds.toArray( UString.EMPTY );
  }
  
  @Override
  protected String getId() {
    return CMD;
  }
  
  public List<Difference> diff() throws SourceControlException {
    executeCommand();
    String sOutput = getStdOut();
    // StringTokenizer merges consecutive delimiters, so empty lines are dropped and CRLF counts as
    // a single line break.
    StringTokenizer tokenizer = new StringTokenizer(sOutput, "\r\n");
    List<String> lines = new LinkedList<String>();
    while(tokenizer.hasMoreTokens()) {
      lines.add( tokenizer.nextToken() );
    }
    // After the four file header lines (diff, index, ---, +++), index 4 is the first hunk header.
    if (lines.size() > 4) {
      String diff = lines.get(4);
      String prefix = "@@";
      if (diff.startsWith(prefix)  && !diff.endsWith(prefix)) {
        // cut off the text following the closing "@@" of the hunk header
        diff = diff.substring(0, diff.indexOf(prefix, 2) + 2);
        lines.set(4, diff);
      }
    }
    return SVNDiffParser.parseDiffOutput(lines);
  }
}
