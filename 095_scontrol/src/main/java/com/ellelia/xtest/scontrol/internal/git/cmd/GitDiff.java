/*
 * Builds and runs a git diff between zero, one or two revisions of a file or directory, optionally
 * ignoring whitespace. getCommand assembles the argument list from the fields, and subclasses can
 * change how two revisions are joined (getRangeOperator) and which path is diffed (getPath).
 * diff() executes the command and hands the output lines to UniDiffParser to get the Difference
 * list.
 */
package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.Difference;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.UniDiffParser;
import com.ellelia.xtest.scontrol.internal.git.GitSourceControl;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class GitDiff extends GitCommand {

  /**
   * Protected so subclasses can read both revisions; a null first revision means no revision
   * argument is added at all.
   */
  protected final String _sFirstRev;
  protected final String _sSecondRev;
  private final boolean _bIgnoreWhitespaces;

  public GitDiff( IScmPreferences prefs, String sWorkspace, String sLocalPath, String sFirstRev, String sSecondRev,
      boolean bIgnoreWhitespaces) {
    // The local path is resolved against the workspace by getLocalFile before it reaches the base
    // class.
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
    // Both revisions become one argument, e.g. "abc" and "def" give "abc..def"; if only the second
    // revision is set, neither revision is passed.
    if (_sFirstRev != null && _sSecondRev != null) {
      // "startRev..endRev" specifies a range of commits between two endpoints in a single argument
      cmds.add(_sFirstRev + getRangeOperator() + _sSecondRev);
    }
    else if(_sFirstRev != null) {
      cmds.add(_sFirstRev);
    }
    String path = getPath();
    // "--" marks the end of revisions so git reads the path as a path; it is skipped when the path
    // is null or blank.
    if( !UString.isEmptyTrimmed( path ) ) {
      cmds.add( "--" );
      cmds.add( path );
    }
    return cmds.toArray( UString.EMPTY );
  }

  /**
   * Default two-dot range; GitDiffBranches overrides this with three dots.
   */
  protected String getRangeOperator() {
    return "..";
  }

  private static final String CMD = "diff";

  @Override
  protected String getId() {
    return CMD;
  }

  public List<Difference> diff() throws SourceControlException {
    executeCommand();
    String sOutput = getStdOut();
    // CR and LF are both delimiters, and runs of them count as one break, so blank lines vanish:
    // "a\r\n\r\nb" yields "a" and "b".
    StringTokenizer tokenizer = new StringTokenizer( sOutput, "\r\n" );
    List<String> lines = new LinkedList<String>();
    while( tokenizer.hasMoreTokens() ) {
      lines.add( tokenizer.nextToken() );
    }
    return UniDiffParser.parseDiffOutput( lines );
  }

}
