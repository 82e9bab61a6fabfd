package com.ellelia.xtest.scontrol.internal.svn.cmd;

import com.ellelia.xtest.scontrol.api.Difference;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.UniDiffParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Executes svn diff command.
 */
public class SVNDiff extends SVNCommand {

  private long _date = -1;
  private String _sRevision1 = null;
  private String _sRevision2 = null;

  /**
   * Creates a new <code>SVNDiff</code> command for a local file.
   * @param sPath    the path of the local file item to be diff'd
   */
  public SVNDiff( String sPath, String sUser, String sPassword, IScmPreferences prefs ) {
    super( sPath, sUser, sPassword, prefs );
  }

  //----------------------------------------------------------------------------

  /**
   * Sets the date of diff. It takes priority over revision properties (if set).
   * @param date The date to diff against
   */
  public void setBeforeDate( long date ) {
    _date = date;
  }

  /**
   * Sets the source revision to diff.
   * @param sRevision1 The source revision on ancestor path
   */
  public void setRevision1( String sRevision1 ) {
    _sRevision1 = sRevision1;
  }

  /**
   * Sets the target revision to diff.
   * @param sRevision2 The target revision on ancestor path
   */
  public void setRevision2( String sRevision2 ) {
    _sRevision2 = sRevision2;
  }
  //----------------------------------------------------------------------------

  /**
   * Performs the diff of the local file.
   * @return A map of paths (keys) with a List of Difference objects (values)
   * @throws SourceControlException if the svn command fails
   */
  public Map<String,List<Difference>> diff() throws SourceControlException {
    executeCommand();
    return parseDiffOutput( getStdOut() );
  }

  /**
   * Parses subversion's unidiff output
   * @param sOutput the diff output from svn
   * @return a Map of Lists of Difference objects for each file
   */
  public static Map<String,List<Difference>> parseDiffOutput( String sOutput ) {

    // Keys are the paths as svn prints them, relative to the run directory.
    final Map<String,List<Difference>> result = new HashMap<String,List<Difference>>();

    String sCurrentPath = null;
    List<String> lines = new ArrayList<String>();
    // Both CR and LF count as separators, so blank lines vanish and CRLF output splits like LF
    // output.
    StringTokenizer tokenizer = new StringTokenizer( sOutput, "\r\n" ); //$NON-NLS-1$

    while( tokenizer.hasMoreTokens() ) {
      final String sLine = tokenizer.nextToken();

      // look for a new Index line which indicates
      // that this is starting a new chunk of diff
      if( sLine.startsWith( INDEX_TOKEN ) ) {

        // Lines seen before the first Index line are kept and go into the first file's chunk.
        if( sCurrentPath != null && !lines.isEmpty() ) {
          // we have the lines for sCurrentFile so now
          // parse them and add them to the map
          List<Difference> dl = UniDiffParser.parseDiffOutput( lines );
          result.put( sCurrentPath, dl );
          lines.clear();
        }

        // start collecting the lines for the new file
        sCurrentPath = sLine.substring( INDEX_TOKEN.length() ).trim();

        // keep the path in the local form as the key
        sCurrentPath = new File( sCurrentPath ).getPath();
      }

      // The Index line itself is kept as part of its own chunk.
      lines.add( sLine );
    }

    // we've been collecting a patch now all we have to do is
    // to parse these lines
    if( sCurrentPath != null ) {
      List<Difference> dl = UniDiffParser.parseDiffOutput( lines );
      result.put( sCurrentPath, dl );
    }

    return result;
  }

  //----------------------------------------------------------------------------
  // Command implementation
  //----------------------------------------------------------------------------

  @Override
  protected String[] getCommand() {
    // With nothing set, the working copy is compared with its base revision recursively.
    if( _date < 0 && _sRevision1 == null && _sRevision2 == null ) {
      return createCommand( new String[] { DIFF, quotedPath() } );
    }
    else {
      String sRevision = null;
      // A date takes priority over revision 1, but revision 2 is still appended, e.g. "{2020-01-02
      // 03:04:05}:HEAD".
      if( _date >= 0 ) {
        Date date = new Date( _date );
        sRevision = '{' + DATE_TIME_FORMAT.format( date ) + '}';
      }
      else if( _sRevision1 != null ) {
        sRevision = _sRevision1;
      }
      // Revision 2 alone is used as the revision, since there is nothing to append it to.
      if( _sRevision2 != null && sRevision != null ) {
        sRevision += ':' + _sRevision2;
      }
      else if( _sRevision2 != null ) {
        sRevision = _sRevision2;
      }
      // Any revision or date form limits the diff to the given path itself, without descending
      // into it.
      return createCommand( new String[] {  DIFF, REVISION_FLAG, sRevision, NON_RECURSIVE_FLAG, quotedPath() } );
    }
  }

  @Override
  protected String getId() {
    return DIFF;
  }

  //----------------------------------------------------------------------------

  private static final String INDEX_TOKEN = "Index:"; //$NON-NLS-1$

  private static final String DIFF = "diff"; //$NON-NLS-1$

}
