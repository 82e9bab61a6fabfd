/*
 * Builds and runs an accurev diff for one local file or one repository path and turns the output
 * into Difference objects. Callers configure the command through the setters, then call diff(),
 * which executes the command, checks stderr and parses stdout. getCommand reads the fields when
 * the command runs, so setter calls made after diff() only affect a later run.
 */
package com.ellelia.xtest.scontrol.internal.accurev.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.Difference;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.DiffParser;
import com.ellelia.xtest.scontrol.internal.accurev.ARPath;
import com.ellelia.xtest.scontrol.internal.accurev.ARSourceControl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ARDiff extends ARFileCommand {

  private String _sDiffFlag = DIFF_AGAINST_BACKING;

  private boolean _bIgnoreWhitespaces = false;

  private String _sVersion1 = null;
  private String _sVersion2 = null;

  /**
   * Creates <i>diff</i> command object that will use <i>accurev</i> to
   * compare two code snippets.
   * @param scontrol Source control instance.
   * @param file     File to diff.
   */
  public ARDiff( ARSourceControl scontrol, File file ) {
    super( scontrol, file );
  }

  public ARDiff( ARSourceControl scontrol, ARPath path ) {
    super( scontrol, path );
  }

  public void setIgnoreWhitespaces( boolean bIgnore ) {
    _bIgnoreWhitespaces = bIgnore;
  }

  public void setFirstVersion( String sVersion ) {
    _sVersion1 = sVersion;
  }

  public void setSecondVersion( String sVersion ) {
    _sVersion2 = sVersion;
  }

  public void setDiffAgainstBacked() {
    _sDiffFlag = DIFF_AGAINST_BACKING;
  }

  public void setDiffAgainstWorkspace() {
    _sDiffFlag = null;
  }

  public List<Difference> diff() throws SourceControlException {
    executeCommand();
    String sStdErr = getStdErr();
    String sOutput = getStdOut();
    // Fails only when stderr has text and stdout is blank; stderr text next to real output is
    // ignored and the output is still parsed.
    if( UString.isNonEmptyTrimmed( sStdErr ) && UString.isEmptyTrimmed( sOutput ) ) {
      throw new SourceControlException( sStdErr );
    }
    return parseDifferences( sOutput );
  }

  /**
   * When <i>accurev diff</i> found differences it also returns with code != 0
   * which is reported as an error by default.
   */
  @Override
  protected boolean raiseExceptionOnExeError() {
    return false;
  }

  @Override
  protected String[] getCommand() {
    List<String> cmd = new ArrayList<String>();
    cmd.add( DIFF );
    // A first version takes precedence over the backing or workspace flag, and -V is only added
    // alongside -v. For example, version1 set and version2 blank gives diff -v version1 path;
    // neither set gives diff -b path by default, or diff path after setDiffAgainstWorkspace.
    if( UString.isNonEmptyTrimmed( _sVersion1 ) ) {
      cmd.add( "-v" ); cmd.add( _sVersion1 );
      if( UString.isNonEmptyTrimmed( _sVersion2 ) ) {
        cmd.add( "-V" ); cmd.add( _sVersion2 );
      }
    } else if( _sDiffFlag != null ){
      cmd.add( _sDiffFlag );
    }
    if( _bIgnoreWhitespaces ) {
      cmd.add( "-B" );
    }
    // A local file wins over the repository path when both are present.
    if( getFile() != null ) {
      cmd.add( getQuotedPath() );
    } else {
      cmd.add( getQuotedDepotRelativePath( getRepositoryPath() ) );
    }
    String[] asCmd = cmd.toArray( new String[cmd.size()] );
    return getFullCommand( asCmd );
  }

  @Override
  protected String getId() {
    return DIFF;
  }

  static final String DIFF = "diff";

  private static final String DIFF_AGAINST_BACKING = "-b";

  private static List<Difference> parseDifferences( String sOutput ) {
    List<Difference> diffs = new ArrayList<Difference>();
    // The default delimiters split on any whitespace, so each token handed to DiffParser is one
    // run of non-whitespace characters rather than a whole line; tokens it returns null for are
    // dropped.
    StringTokenizer tokenizer = new StringTokenizer( sOutput );
    while( tokenizer.hasMoreTokens() ) {
      String sLine = tokenizer.nextToken().trim();
      if( !UString.isEmptyTrimmed( sLine ) ) {
        Difference diff = DiffParser.parseDiffLine( sLine );
        if( diff != null ) {
          diffs.add( diff );
        }
      }
    }
    return diffs;
  }

}
