/*
 * Runs Mercurial log with a custom template and builds a HistoryTree per requested file. Each
 * changeset is printed between #START# and #END# as node|date|author|desc. When more than one path
 * is given, each record is followed by its file list, one file per line indented by a space.
 * parseOutput() rebuilds the records, assigns revisions to paths and reverses each list. log()
 * then turns path keys into files under the run directory.
 */
package com.ellelia.xtest.scontrol.internal.mercurial.cmd;

import com.ellelia.xtest.common.collections.DefaultMap;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class HgLog extends HgCommand {

  /**
   * Only values above zero add --limit, so -1 and 0 both mean all changesets.
   */
  private int _limit = -1;

  private static final String CMD = "log";
  /**
   * The markers bracket each record so that descriptions spanning several lines can be joined back
   * together.
   */
  private static final String PREFIX = "#START#";
  private static final String SUFFIX = "#END#";
  // {node} {date} {author} {desc} only
  private static final String TEMPLATE = PREFIX + "{node}|{date}|{author}|{desc}" + SUFFIX + "\\n";
  /**
   * The file list shows which requested paths each changeset touched, which a multi-path log needs
   * to split the history.
   */
  private static final String MULTI_FILE_TEMPLATE = PREFIX + "{node}|{date}|{author}|{desc}" + SUFFIX
      + "\\n{files % '\\n {file}'}\\n";

  public HgLog( IScmPreferences preferences, String sWorkspaceRoot, File ... files ) {
    super( preferences, sWorkspaceRoot, files );
  }

  public void setLimit( int limit ) {
    _limit = limit;
  }

  public Map<File, HistoryTree> log() throws SourceControlException {
    executeCommand();
    String sOutput = getStdOut();

    // The same relative paths given on the command line are used to match the file lines of the
    // output.
    Set<String> paths = new HashSet<String>( getWorkspacePaths() );
    Map<String, HistoryTree> history = parseOutput( sOutput, paths );

    Map<File, HistoryTree> result = new HashMap<File, HistoryTree>();
    for( Map.Entry<String, HistoryTree> entry : history.entrySet() ) {
      File file = new File( getRunDirectory(), entry.getKey() );
      result.put( file, entry.getValue() );
    }
    return result;
  }

  @Override
  protected String[] getCommand() {
    List<String> com = getBaseCommand();
    if( _limit > 0 ) {
      com.add( "--limit" );
      com.add( String.valueOf( _limit ) );
    }

    List<String> paths = getWorkspacePaths();

    com.add( "--follow" );
    com.add( "--template" );
    // With at most one path, every revision belongs to that path, so the file list is not
    // requested.
    if( paths.size() <= 1 ) {
      com.add( TEMPLATE );
    } else {
      com.add( MULTI_FILE_TEMPLATE );
    }

    for( String path : paths ) {
      com.add( path );
    }
    return UString.toArray( com );
  }

  @Override
  protected String getId() {
    return CMD;
  }

  public static Map<String, HistoryTree> parseOutput( String sOutput, Set<String> paths ) {
    Map<String, List<Revision>> map = DefaultMap.defaultListMap();

    Revision revision = null;
    // Delimiters come back as tokens, so the record-joining loop below can keep newlines inside
    // descriptions; lone delimiter tokens are skipped as blank.
    StringTokenizer tokenizer = new StringTokenizer( sOutput, "\r\n", true );
    while( tokenizer.hasMoreTokens() ) {
      String sLine = tokenizer.nextToken();
      if( UString.isEmptyTrimmed( sLine ) ) {
        continue;
      }

      if( sLine.startsWith( PREFIX ) ) {
        // Clears the previous record so that file lines of a record that fails to parse are not
        // attached to it.
        revision = null;
        // if previous line is not ending at suffix then we need concat it with next lines
        while( !sLine.endsWith( SUFFIX ) && tokenizer.hasMoreTokens() ) {
          StringBuffer lineBuffer = new StringBuffer( sLine );
          String sToken = tokenizer.nextToken();
          if( !"\r".equals( sToken ) ) {
            lineBuffer.append( sToken );
          }
          sLine = lineBuffer.toString();
        }

        String[] asParts = splitFormattedLine( sLine );
        // Records without node, date and author are skipped.
        if( asParts.length < 3 ) {
          continue;
        }

        String sName = asParts[ 0 ];

        // Mercurial returns the time in the format '<integer date>.<fractional part>'
        // Returned by the {date} template keyword the time is formatted as a float containing the
        // UNIX timestamp and the timezone offset
        //
        // We should convert the date to milliseconds, so we need just the UNIX time.
        String sDate = asParts[ 1 ];
        int dateSeparatorIdx = sDate.indexOf( "." );
        // For example, "1300000000.03600" gives "1300000000", which becomes 1300000000000 ms.
        String sTimestamp = dateSeparatorIdx > 0 ? sDate.substring( 0, dateSeparatorIdx ) : sDate;
        long timestamp = Long.parseLong( sTimestamp ) * 1000L;

        String sAuthor = asParts[ 2 ];
        // split drops trailing empty strings, so an empty description leaves three parts.
        String sComment = asParts.length > 3 ? asParts[ 3 ] : "";
        revision = new Revision( sName, timestamp, sAuthor, sComment );

        // With one path the revision is stored at once and cleared, so file-list lines cannot add
        // it a second time. With no paths, nothing is ever stored and the result is empty.
        if( paths.size() == 1 ) {
          map.get( paths.iterator().next() ).add( revision );
          revision = null;
        }
      } else {
        // File-list lines count only while a record is open and only when they name a requested
        // path.
        String path = sLine.trim();
        if( revision != null ) {
          if( paths.contains( path ) ) {
            // Note: revision must be copied
            map.get( path ).add( new Revision( revision ) );
          }
        }
      }
    }

    Map<String, HistoryTree> result = new HashMap<String, HistoryTree>();
    for( Map.Entry<String, List<Revision>> entry : map.entrySet() ) {
      List<Revision> revisions = entry.getValue();
      // hg lists changesets newest first, so each list is reversed to run oldest to newest before
      // the tree is built.
      Collections.reverse( revisions );
      result.put( entry.getKey(), new HistoryTree( revisions ) );
    }
    return result;
  }

  /**
   * The markers are removed before splitting on '|'. A description containing '|' splits further,
   * and only its first piece becomes the comment.
   */
  private static String[] splitFormattedLine( String sLine ) {
    if( sLine.startsWith( PREFIX ) ) {
      sLine = sLine.substring( PREFIX.length() );
    }
    if( sLine.endsWith( SUFFIX ) ) {
      sLine = sLine.substring( 0, sLine.length() - SUFFIX.length() );
    }
    return sLine.split( "\\|" );
  }

}
