package com.ellelia.xtest.scontrol.internal.perforce;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.internal.NormalizedPath;
import com.ellelia.xtest.scontrol.internal.perforce.cmd.Env;
import com.ellelia.xtest.scontrol.internal.perforce.cmd.FileEntry;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Turns p4 filelog output into FileEntry records; each entry is built with the Env and preferences
 * given to the constructor.
 */
public class PerforceFileLogParser {

  private final Env _env;

  private final IScmPreferences _prefs;

  private static final String _INFO1_KEYWORD = "info1: ";
  private static final String _INFO2_KEYWORD = "info2: ";
  private static final String _VERSION_KEYWORD = "#";
  private static final String _SOURCE_FROM_KEYWORD = "from ";
  private static final String _INFO_KEYWORD = "info: ";
  private static final String _LINE_SEPARATOR = "\n";

  public PerforceFileLogParser( Env env_, IScmPreferences configuration_ )
  {
    _env = env_;
    _prefs = configuration_;
  }

  /**
   * Parses an info2 line of filelog output into a file entry holding
   * the action, the source depot path and the revisions.
   *
   *  Examples of lines:
   *
   * <pre>
   * info2: add from //projecta/dev/UnitTestClasses/PACKAGE_1/Sample_1/Average1.java#1
   *
   * info2: branch from //main/directory/file1.c#3
   * info2: edit from //main/directory/file1.c#3
   * </pre>
   *
   * @return the parsed entry, or null if the line has no source path
   */
  public FileEntry parseInfo2Line( String line_ ) {
    FileEntry tmpent = getEntry();

    int beg = _INFO2_KEYWORD.length();
    // The action is the word between "info2: " and the next space, so the line is assumed to start
    // with that prefix.
    int end = line_.indexOf( ' ', beg );

    if (end == -1) {
      // With no space after the prefix, an entry with no action or path is returned, not null.
      return tmpent;
    }

    tmpent.setHeadAction( line_.substring( beg, end ) );

    // look for keyword following keyword
    end = line_.indexOf( _SOURCE_FROM_KEYWORD );
    if (end == -1) {
      return null;
    }
    beg = end + _SOURCE_FROM_KEYWORD.length();

    end = line_.indexOf( _VERSION_KEYWORD, beg );
    if (end == -1) {
      tmpent.setDepotPath( line_.substring( beg ) );
    }
    else {
      tmpent.setDepotPath( line_.substring( beg, end ) );
    }

    // For "...file1.c#3" only one '#' exists, so haveRev stays unset and headRev becomes 3.
    end = line_.lastIndexOf( _VERSION_KEYWORD );

    if (end != -1) {
      beg = line_.lastIndexOf( _VERSION_KEYWORD, end - 1 );

      if (beg != -1) {
        // The end - 1 drops one character before the last '#'; a range such as "#2,#3" gives
        // haveRev 2 and headRev 3.
        tmpent.setHaveRev( Integer.parseInt( line_.substring( beg + 1, end - 1 ) ) );
      }

      tmpent.setHeadRev( Integer.parseInt( line_.substring( end + 1 ) ) );
    }

    return tmpent;
  }

  /**
   * Returns map of NormalizedPath object as key and list of FileEntry object as values.
   * Can:
   * 1. >> Process normalized path.
   * 2. >> Differentiate depot paths from normal paths (depot paths start with //).
   * 3. >> Match entries reported under a different path (client or depot path) to the requested files.
   *
   * @param output_ list of lines after filelog command
   * @param files_ the files the filelog command was run for
   * @return map of NormalizedPath object as key and list of FileEntry object as value
   */
  public Map<NormalizedPath, List<FileEntry>> parseFileLogOutput( List<String> output_, String[] files_ )
  {
    Map<NormalizedPath, List<FileEntry>> logMap = new HashMap<>();
    FileEntry fent = null;
    String currentFile = null;
    List<FileEntry> list = new ArrayList<FileEntry>();
    String path = null;

    Set<String> filesSet = new HashSet<String>();
    // Requested files are keyed the same way as parsed paths, depot paths verbatim and others
    // normalized, so the two can be compared.
    for( String sFile_ : files_ )
    {
      filesSet.add( getDepotOrNormalizedPath( sFile_ ) );
    }
    int fileIndex = 0;
    for (String sLine_ : output_) {
      // An "info:" line starts a new file, so the pending entry and the previous file's list are
      // flushed first.
      if (sLine_.startsWith( _INFO_KEYWORD )) {
        if (fent != null) {
          list.add( fent );
          fent = null;
        }
        if (currentFile != null) {
          // Putting the same normalized path twice replaces the earlier list.
          logMap.put( new NormalizedPath(currentFile), list );
          list = new ArrayList<FileEntry>();
        }
        currentFile = null;
        path = sLine_.substring( _INFO_KEYWORD.length() ).trim();
        // The path can differ from the initial files_ values,
        // lets try to find a matching path
        // Path has two values: clientPath (local) or depot path
        if( filesSet.contains( getDepotOrNormalizedPath( path ) ) )
        {
          currentFile = path; // Takes depot path name
        }
        else
        {
          // When the reported path matches no request, it is resolved through the server, trying
          // the client path before the depot path.
          FileEntry tmpEntry = getEntryForPath( path, _env, _prefs );

          String searchPath = tmpEntry.getClientPath();
          if( searchPath != null && filesSet.contains( getDepotOrNormalizedPath( searchPath ) ) )
          {
            currentFile = searchPath; // Local path assigned to found depot path.
          }
          else
          {
            searchPath = tmpEntry.getDepotPath(); // Depot path
            if( searchPath != null && filesSet.contains( getDepotOrNormalizedPath( searchPath ) ) )
            {
              currentFile = searchPath; // Takes depot path name
            }
          }
        }
        // Make sure we have a value
        if( currentFile == null && fileIndex < files_.length )
        {
          currentFile = files_[fileIndex];
        }
        ++ fileIndex;
      }
      else if (sLine_.startsWith( _INFO1_KEYWORD )) {
        // .. info1: #<version_number> change <number> <action> on <date> [<time>] by <user> (<type>) 'comments'
        String buffer = sLine_.substring( _INFO1_KEYWORD.length() );
        // "info1:" lines that begin with '#' start a revision; other non-blank info1 lines add to
        // the current entry's description.
        if (buffer.startsWith( _VERSION_KEYWORD )) {
          StringTokenizer st = new StringTokenizer(buffer.trim());
          String verStr = st.nextToken().substring(_VERSION_KEYWORD.length());
          int revision = -1;
          try {
            // A line like "#foo" that does not parse as a revision is taken as more comment text.
            revision = Integer.parseInt(verStr);
          } catch (NumberFormatException e) {
            // revison number could not be found, this is  likely part of a multi-line comment
            if (fent!=null) {
              String comment = fent.getDescription();
              comment = comment.concat(buffer + _LINE_SEPARATOR);
              fent.setDescription(comment);
            }
            continue;
          }
          // place previous FileEntry in list
          if (fent!=null) {
            list.add(fent);
          }
          fent = getEntry();
          fent.setHeadRev( revision );
          fent.setDepotPath( path );
          st.nextToken(); // Skip "change"
          // The token order must be "change <n> <action> on"; a missing token throws
          // NoSuchElementException.
          fent.setHeadChange( Integer.parseInt(st.nextToken()) );
          fent.setHeadAction( st.nextToken() );
          st.nextToken(); // Skip "on"

          //create date from input. date can be just a simple date <date>
          //or a more complex date: <date> <time>
          String date = st.nextToken();
          // test to see if the next token is "by" which indicates
          // that the date will be a simple date
          String time = st.nextToken();
          // If the token after the date is not "by", it is the time, and "by" is still to be
          // skipped.
          if (!"by".equals( time )) {
            // time is actually a time
            // combine it with date
            String dateStr = date.concat(' ' + time);
            try {
              // The parsed epoch milliseconds are divided by 1000, so headTime is stored in
              // seconds.
              fent.setHeadTime( ( P4Connection.P4_DATE_FORMAT.parse( dateStr ).getTime() ) / 1000 );
            } catch (ParseException e) {
              // if something unexpected happens, just set the date versus a complete date/time
              fent.setHeadDate( date );
              Logger.getLogger().error( null, e );
            }
            st.nextToken(); // Skip "by"
          } else {
            // token is actually "by"
            fent.setHeadDate( date );
          }

          fent.setOwner( st.nextToken() );

          String tmp = st.nextToken();
          // Strips the surrounding parentheses, so "(text)" becomes "text".
          fent.setHeadType( tmp.substring(1, tmp.length()-1) );
        } else {
          if (UString.isNonEmptyTrimmed( buffer )) {
            if (fent!=null) {
              String comment = fent.getDescription();
              comment = comment.concat(buffer + _LINE_SEPARATOR);
              fent.setDescription(comment);
            }
          }
        }
      }
    }
    // Only the last entry is stored here; the last file gets no list unless it has a pending entry
    // with a depot path.
    if (fent != null && fent.getDepotPath() != null) {
      if (currentFile != null) {
        list.add(fent);
        logMap.put( new NormalizedPath(currentFile), list );
      }
      else {
        Logger.getLogger().warn( "Current file is empty, cannot add last revision to the list!" );
      }
    }
    return logMap;
  }

  /**
   * Return list of FileLog entries per file parsed from given list of line.
   *
   * @param output_ list of lines after filelog command
   * @return list of FileLog entries per file parsed from given list of line.
   */
  public List<FileEntry> parseFileLogOutput(List<String> output_) {
    FileEntry fent = null;
    // Single flat list for all files; each entry keeps the depot path from the latest "info:"
    // line.
    List<FileEntry> v = new ArrayList<FileEntry>(64);
    String path = null;
    for (String sLine_ : output_) {
      if (sLine_.startsWith( _INFO_KEYWORD )) {
        path = sLine_.substring( _INFO_KEYWORD.length() ).trim();
      }
      else if (sLine_.startsWith( _INFO1_KEYWORD )) {
        // .. info1: #<version_number> change <number> <action> on <date> [<time>] by <user> (<type>) 'comments'
        String buffer = sLine_.substring( _INFO1_KEYWORD.length() );
        if (buffer.startsWith( _VERSION_KEYWORD )) {
          StringTokenizer st = new StringTokenizer(buffer.trim());
          String verStr = st.nextToken().substring(_VERSION_KEYWORD.length());
          int revision = -1;
          try {
            revision = Integer.parseInt(verStr);
          } catch (NumberFormatException e) {
            // revison number could not be found, this is  likely part of a multi-line comment
            if (fent!=null) {
              String comment = fent.getDescription();
              comment = comment.concat(buffer + _LINE_SEPARATOR);
              fent.setDescription(comment);
            }
            continue;
          }
          // place previous FileEntry in list
          if (fent!=null) {
            v.add(fent);
            fent = null;
          }
          fent = getEntry();
          fent.setHeadRev( revision );
          fent.setDepotPath( path );
          st.nextToken(); // Skip "change"
          fent.setHeadChange( Integer.parseInt(st.nextToken()) );
          fent.setHeadAction( st.nextToken() );
          st.nextToken(); // Skip "on"

          //create date from input. date can be just a simple date <date>
          //or a more complex date: <date> <time>
          String date = st.nextToken();
          // test to see if the next token is "by" which indicates
          // that the date will be a simple date
          String time = st.nextToken();
          if (!"by".equals( time )) {
            // time is actually a time
            // combine it with date
            String dateStr = date.concat(' ' + time);
            try {
              fent.setHeadTime( ( P4Connection.P4_DATE_FORMAT.parse( dateStr ).getTime() ) / 1000 );
            } catch (ParseException e) {
              // if something unexpected happens, just set the date versus a complete date/time
              fent.setHeadDate( date );
              Logger.getLogger().error( null, e );
            }
            st.nextToken(); // Skip "by"
          } else {
            // token is actually "by"
            fent.setHeadDate( date );
          }

          fent.setOwner( st.nextToken() );

          String tmp = st.nextToken();
          fent.setHeadType( tmp.substring(1, tmp.length()-1) );
        } else {
          // Unlike the keyed variant, blank continuation lines are also added to the description.
          if (fent!=null) {
            String comment = fent.getDescription();
            comment = comment.concat(buffer + _LINE_SEPARATOR);
            fent.setDescription(comment);
          }
        }
      }
    }
    if (fent != null && fent.getDepotPath() != null) {
      v.add(fent);
    }
    return v;
  }

  private FileEntry getEntry() {
    return new FileEntry( _env, _prefs );
  }

  /**
   * Protected so subclasses can resolve paths without a live server connection.
   */
  protected FileEntry getEntryForPath( String path_, Env env_, IScmPreferences prefs_ )
  {
    return P4Connection.getFileEntry( path_, env_, prefs_ );
  }

  private static String getDepotOrNormalizedPath( String sFile_ )
  {
    // Paths starting with "//" are depot syntax and are compared verbatim; all others are
    // normalized.
    if( sFile_.startsWith( "//" ) )
    {
      return sFile_;
    }
    return new NormalizedPath( sFile_ ).getNormalizedPath();
  }
}
