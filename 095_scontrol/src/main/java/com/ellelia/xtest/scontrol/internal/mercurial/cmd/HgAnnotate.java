/*
 * Runs Mercurial annotate with changeset ids and file names and turns each output line into one
 * FileAnnotations entry. annotate() runs the command and then fetches the file's history from the
 * HgSourceControl. parseOutput() then matches each line's abbreviated changeset to a Revision
 * through a map keyed by the first 12 characters of each revision name. Output order is kept, so
 * entry n describes line n of the file.
 */
package com.ellelia.xtest.scontrol.internal.mercurial.cmd;

import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.FileAnnotations;
import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.VCMCommandUtil;
import com.ellelia.xtest.scontrol.internal.mercurial.HgSourceControl;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HgAnnotate extends HgCommand {

  private static final String CMD = "annotate";
  /**
   * Revision names are cut to this many characters to form the keys compared with the ids in
   * annotate output.
   */
  private static final int SHORT_CHANGESET_LEN = 12;

  public HgAnnotate( IScmPreferences preferences, String sWorkspaceRoot, File file ) {
    super( preferences, sWorkspaceRoot, file );
  }

  public FileAnnotations annotate( HgSourceControl sc ) throws SourceControlException {
    // The command must run before its stdout stream is read.
    executeCommand();

    InputStream is = getStdOutStream();
    // Only the first workspace path is annotated; with no path the command still runs, but an
    // empty result is returned.
    String sPath = UCollection.getFirstElement( getWorkspacePaths() );
    if( sPath == null ) {
      Logger.getLogger().warn( "Returning empty FileAnnotations" );
      return new FileAnnotations();
    }
    File file = new File( getRunDirectory(), sPath );
    // Annotate output and history are read for the same file, so every changeset printed should
    // appear in the map.
    return parseOutput( is, sc.getHistory( file ) );
  }

  @Override
  protected String[] getCommand() {
    List<String> com = getBaseCommand();
    com.add( "--changeset" );
    com.add( "--file" );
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

  /**
   * Blank or malformed lines add nothing, so the result can have fewer entries than the file has
   * lines. An unknown changeset falls back to the first revision of the history. Only when that is
   * also null is the line marked LOCALLY_MODIFIED.
   */
  public static FileAnnotations parseOutput( InputStream is, HistoryTree history ) {
    FileAnnotations result = new FileAnnotations();

    Map<String, Revision> revMap = getRevMap( history );
    for( String sLine : VCMCommandUtil.lines( is ) ) {
      String[] parts = getChangesetAndPath( sLine );
      if( parts != null ) {
        String changeset = parts[ 0 ];
        Revision rev = revMap.get( changeset );
        if( rev == null ) {
          Logger.getLogger().warn( "Missing rev in history: " + changeset );
          rev = history.getFirstRevision();
        }
        if( rev != null ) {
          FileAnnotations.AnnotationLine line = new FileAnnotations.AnnotationLine( rev.getName(), rev.getDate(),
              rev.getAuthor() );
          result.addLineAnnotation( line );
        } else {
          result.addLineAnnotation( FileAnnotations.LOCALLY_MODIFIED );
        }
      }
    }

    return result;
  }

  /**
   * Example: "a1b2c3d4e5f6 src/A.java: int x;" gives {"a1b2c3d4e5f6", "src/A.java"}. The changeset
   * ends at the first space and the path at the first colon, which must come after that space.
   */
  private static String[] getChangesetAndPath( String sLine ) {
    if( UString.isEmptyTrimmed( sLine ) ) {
      return null;
    }
    int index1 = sLine.indexOf( ' ' );
    int index2 = sLine.indexOf( ':' );
    if( index1 >= 0 && index2 > index1 ) {
      String sChangeset = sLine.substring( 0, index1 ).trim();
      String sPath = sLine.substring( index1 + 1, index2 ).trim();
      return new String[] { sChangeset, sPath };
    }
    Logger.getLogger().warn( "Unexpected annotate line format: " + sLine );
    return null;
  }

  private static Map<String, Revision> getRevMap( HistoryTree history ) {
    Map<String, Revision> result = new HashMap<String, Revision>();
    for( Iterator<Revision> it = history.iterator(); it.hasNext(); ) {
      Revision rev = it.next();
      // Each revision name must have at least 12 characters. If two names share a prefix, the
      // later one in iteration order replaces the earlier one.
      String changeset = rev.getName().substring( 0, SHORT_CHANGESET_LEN );
      result.put( changeset, rev );
    }
    return result;
  }
}
