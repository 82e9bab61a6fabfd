/*
 * Lists the files that changed between two branches under a directory, as Change objects. It
 * reuses GitDiff's argument building but joins the branches with "..." and diffs the raw directory
 * string. changes() logs the request, runs git diff, then reads only the per-file header lines
 * ("diff --git", "--- ", "+++ ") and lets GitDiffBranchesParserUtil turn each header pair into a
 * Change. Whether whitespace is ignored comes from VCMCommandUtil rather than from the caller.
 */
package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.Change;
import com.ellelia.xtest.scontrol.internal.VCMCommandUtil;
import com.ellelia.xtest.scontrol.internal.git.cmd.util.GitDiffBranchesParserUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GitDiffBranches extends GitDiff {

  /**
   * Kept as passed in, because getPath returns it in place of the path derived by the base
   * constructor.
   */
  private final String dirAbsolutePath;

  public GitDiffBranches(
      IScmPreferences prefs, String sWorkspace, String dir, String sBranchToCompareWith, String sSecondBranch ) {
    super( prefs, sWorkspace, dir, sBranchToCompareWith, sSecondBranch, VCMCommandUtil.isDiffBranchesIgnoreWhitespaces() );
    dirAbsolutePath = dir;
  }

  /**
   * Same as the other constructor, but the run directory is also set; changes() resolves parsed
   * paths against it.
   */
  public GitDiffBranches(
      IScmPreferences prefs, String workspace, String dir, String sBranchToCompareWith, String secondBranch,
      String runDirectory ) {
    this( prefs, workspace, dir, sBranchToCompareWith, secondBranch );
    setRunDirectory( runDirectory );
  }

  public List<Change> changes() throws SourceControlException {
    logCommand();
    executeCommand();
    InputStream is = getStdOutStream();
    return parseOutput( is, getRunDirectory() );
  }

  private void logCommand() {
    String debug = new StringBuffer()
        .append( "Obtaining branch diffs between: " ).append( _sFirstRev )
        .append( " and " ).append( _sSecondRev )
        .append( ", for git workspace: " ).append( _workspace )
        .append( " and run directory: " ).append( getRunDirectory() ).toString();
    Logger.getLogger().debug( debug );
  }

  /**
   * Header lines are collected per file: "diff --git" clears the list, "--- " is added, and "+++ "
   * completes the pair, which is parsed at once. A typical list holds ["--- a/x", "+++ b/x"].
   * Headers that give a null Change are dropped, and all other lines are ignored.
   */
  private static List<Change> parseOutput( InputStream is, String rootDir ) {
    List<Change> result = new ArrayList<Change>();
    List<String> header = new ArrayList<String>( 4 );
    for( String sLine : VCMCommandUtil.lines( is, "UTF-8" ) ) {
      if( sLine.startsWith( "diff --git " ) ) {
        header.clear();
        continue;
      }
      if( sLine.startsWith( "--- " ) ) {
        header.add( sLine );
        continue;
      }
      if( sLine.startsWith( "+++ " ) ) {
        header.add( sLine );
        Change change = GitDiffBranchesParserUtil.parseHeader( header, rootDir );
        if( change != null ) {
          result.add( change );
        }
      }
    }
    return result;
  }

  @Override
  protected String getRangeOperator() {
    // With git's three-dot form, "A...B" compares B with the merge base of A and B, not with A
    // itself.
    return "...";
  }

  @Override
  protected String getPath() {
    return dirAbsolutePath;
  }
}
