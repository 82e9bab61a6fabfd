/*
 * Runs Mercurial diff for a file between revisions and parses the unified diff into Difference
 * objects through UniDiffParser. The command has an optional whitespace flag, then the revision
 * arguments, then the workspace paths.
 */
package com.ellelia.xtest.scontrol.internal.mercurial.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.Difference;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.UniDiffParser;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class HgDiff extends HgCommand {

  private final String _sFirstRev;
  private final String _sSecondRev;
  private final boolean _bIgnoreWS;

  private static final String CMD = "diff";

  public HgDiff( IScmPreferences preferences, String sWorkspaceRoot, File file, String sRev1, String sRev2, boolean bIgnoreWS ) {
    super( preferences, sWorkspaceRoot, file );
    _bIgnoreWS = bIgnoreWS;
    _sFirstRev = sRev1;
    _sSecondRev = sRev2;
  }

  public List<Difference> diff() throws SourceControlException {
    executeCommand();

    String sOut = getStdOut();
    // Consecutive line breaks form a single separator, so blank lines never reach the parser.
    StringTokenizer tokenizer = new StringTokenizer(sOut, "\r\n");
    List<String> lines = new LinkedList<String>();
    while (tokenizer.hasMoreTokens()) {
      lines.add(tokenizer.nextToken());
    }
    return UniDiffParser.parseDiffOutput(lines);
  }

  @Override
  protected String[] getCommand() {
    List<String> com = getBaseCommand();
    if( _bIgnoreWS ) {
      // Makes hg ignore whitespace-only changes, so such lines do not become differences.
      com.add( "--ignore-all-space" );
    }
    // Both revisions give "-r a:b". Only the first gives "-r a", which hg compares with the
    // working directory. A second revision without a first is ignored, and no -r is passed.
    if( _sFirstRev != null && _sSecondRev != null ) {
      com.add( "-r" );
      com.add( _sFirstRev + ':' + _sSecondRev );
    } else if( _sFirstRev != null ) {
      com.add( "-r" );
      com.add( _sFirstRev );
    }

    List<String> args = getWorkspacePaths();
    for( String arg : args ) {
      com.add( arg );
    }
    return UString.toArray( com );
  }

  @Override
  protected String getId() {
    return CMD;
  }
}
