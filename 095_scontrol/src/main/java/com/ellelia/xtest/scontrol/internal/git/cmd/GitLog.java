/*
 * Builds and parses a git log over one or more paths, with an optional branch, date bounds, limit,
 * skip and per-commit file lists. Each commit header is printed between #START# and #END# markers
 * so the parser can find it and rejoin it if it spans lines. Parsed commits become GitRevision
 * objects that are collected, streamed to an IScanProcessor instead, or grouped per file into
 * HistoryTree maps. The constructors chain into the last one, which picks the run directory and
 * stores every path relative to it. When that directory is a submodule root, the keys are rebased
 * onto the workspace at the end.
 */
package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.scanner.IScanProcessor;
import com.ellelia.xtest.scontrol.internal.VCMCommandUtil;
import com.ellelia.xtest.scontrol.internal.git.GitRevision;
import com.ellelia.xtest.scontrol.internal.git.GitSourceControl;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GitLog extends GitCommand {

  /**
   * One entry per constructor file: the path relative to the run directory, or the absolute path
   * if none could be derived.
   */
  private final String[] _sRepoPath;
  private final String _sBranch;
  private final int _iLimit;
  private final int _iSkip;
  /**
   * A bound of zero or less is not passed to git; see getCommand.
   */
  private final long _after;
  private final long _before;
  /**
   * When false, no file lines are requested, so revisions carry no file lists.
   */
  private final boolean _bNameStatus;
  private final boolean _bExtraMergeRevisions;

  /**
   * For a single path with no branch, dates or name-status, the history is grouped under the null
   * key.
   */
  public GitLog( IScmPreferences prefs, String sWorkspace, String sRepoPath, int limit ) {
    this( prefs, sWorkspace, sRepoPath, null, 0, 0, limit, false );
  }

  /**
   * Unlike the single-path form, this requests name-status, so the history is grouped per file.
   */
  public GitLog( IScmPreferences prefs, String sWorkspace, File[] files, int limit ) {
    this( prefs, sWorkspace, files, null, 0, 0, limit, true );
  }

  public GitLog( IScmPreferences prefs, String sWorkspace, String sRepoPath, String sBranch, long after, long before,
      int limit, boolean bNameStatus ) {
    this(
        prefs, sWorkspace, new File[] { GitSourceControl.getLocalFile( sRepoPath, sWorkspace ) }, sBranch, after,
        before, limit, bNameStatus );
  }

  public GitLog( IScmPreferences prefs, String sWorkspace, File[] files, String sBranch, long after, long before,
      int limit, boolean bNameStatus ) {
    this( prefs, sWorkspace, files, sBranch, after, before, limit, 0, bNameStatus, false );
  }

  public GitLog( IScmPreferences prefs, String sWorkspace, File[] files, String sBranch, long after, long before,
      int limit, int skip, boolean bNameStatus, boolean bExtraMergeRevisions ) {
    super( prefs, sWorkspace );
    // The root chosen for these files becomes the run directory, so git runs there and all paths
    // below are relative to it.
    File rootDir = GitSubmodules.getRootDir( _workspace, Arrays.asList( files ) );
    setRunDirectory( rootDir.getAbsolutePath() );
    _sRepoPath = new String[files.length];
    for( int i = 0; i < files.length; i++ ) {
      String sLocalPath = files[i].getAbsolutePath();
      String sRelativePath = SourceControlUtil.getRelativePath( sLocalPath, getRunDirectory(), true );
      // If no relative path comes back, the absolute path is used so the file still reaches git.
      if( sRelativePath != null ) {
        _sRepoPath[i] = sRelativePath;
      }
      else {
        _sRepoPath[i] = sLocalPath;
      }
    }
    _sBranch = sBranch;
    _after = after;
    _before = before;
    _iLimit = limit;
    _iSkip = skip;
    _bNameStatus = bNameStatus;
    _bExtraMergeRevisions = bExtraMergeRevisions;
  }

  @Override
  protected String[] getCommand() throws SourceControlException {
    List<String> cmds = getBaseCommand();
    // A limit of zero or less gives an unlimited log.
    if( _iLimit > 0 ) {
      cmds.add( "-n" );
      cmds.add( Integer.toString( _iLimit ) );
    }
    if( _iSkip > 0 ) {
      // Skip lets callers page, e.g. limit 50 with skip 100 returns commits 101 to 150.
      cmds.add( "--skip=" + Integer.toString( _iSkip ) );
    }
    // %ct in FORMAT is a timestamp in seconds; the parser scales it to milliseconds.
    cmds.add( "--date=raw" );
    cmds.add( "--format=" + FORMAT );
    // -m shows a merge's files against each parent separately, and --cc shows them combined.
    // --no-renames makes a rename appear as a delete plus an add.
    if( _bNameStatus ) {
      if( _bExtraMergeRevisions ) {
        cmds.add( "-m" );
      }
      else {
        cmds.add( "--cc" );
      }
      cmds.add( "--name-status" );
      cmds.add( "--no-renames" );
    }
    if( _after > 0 ) {
      cmds.add( "--after=" + SourceControlUtil.getSimpleDate( _after ) );
    }
    if( _before > 0 ) {
      cmds.add( "--before=" + SourceControlUtil.getSimpleDate( _before ) );
    }
    // The branch must come before "--", or git would take it for a path.
    if( _sBranch != null ) {
      cmds.add( _sBranch );
    }
    if( _sRepoPath.length > 0 ) {
      cmds.add( "--" );
      for( String sPath : _sRepoPath ) {
        // the run directory itself is relative path "", which git rejects as a pathspec
        cmds.add( sPath.isEmpty() ? "." : sPath );
      }
    }
    return cmds.toArray( UString.EMPTY );
  }

  private static final String CMD = "log";
  
  private static final String PREFIX = "#START#";
  private static final String SUFFIX = "#END#";
  /**
   * The fields are the full hash, committer time, author name, space-separated parent hashes and
   * subject. They are split on '|' with a limit of five, so a '|' in the subject stays in the last
   * field.
   */
  private static final String FORMAT = PREFIX + "%H|%ct|%an|%P|%s" + SUFFIX;

  @Override
  protected String getId() {
    return CMD;
  }

  /**
   * A null processor keeps every revision, so the map is filled.
   */
  public Map<String, HistoryTree> log() throws SourceControlException {
    return log((IScanProcessor)null);
  }

  /**
   * With a processor, files go to processor.scanFile and no revisions are collected, so the
   * returned map is empty.
   */
  public Map<String, HistoryTree> log( IScanProcessor processor ) throws SourceControlException {
    executeCommand();
    InputStream stream = getStdOutStream();
    return parseLogOutput( stream, processor, _bNameStatus, getRunDirectory(), _workspace.getAbsolutePath() );
  }

  /**
   * Returns the raw revisions in log order. Strings are shared through the caller's uniqueStrings
   * map, and allParents (if not null) is filled with each hash's parent hashes.
   */
  public List<GitRevision> log2( Map<String, String> uniqueStrings, Map<String, String[]> allParents ) throws SourceControlException {
    executeCommand();
    InputStream stream = getStdOutStream();
    return parseLogOutput( stream, (IScanProcessor)null, _bNameStatus, uniqueStrings, allParents );
  }

  public static Map<String, HistoryTree> parseLogOutput( InputStream stream, IScanProcessor processor,
      boolean bNameStatus, String rootDir, String workspace ) {
    // This map lasts only for this parse, so it only removes duplicates within one log.
    Map<String, String> uniqueStrings = new HashMap<>();
    List<GitRevision> revisions = parseLogOutput( stream, processor, bNameStatus, uniqueStrings, null );
    return revisionListMapToHistoryTreeMap( revisions, bNameStatus, rootDir, workspace );
  }

  /**
   * Groups revisions by file path, keeping the order in which git listed them. A revision with a
   * null file map goes under the null key, but only when bNameStatus is false.
   */
  public static Map<String, HistoryTree> revisionListMapToHistoryTreeMap( List<GitRevision> gitRevisions,
      boolean bNameStatus, String rootDir, String workspace ) {
    Map<String, HistoryTree> history = new HashMap<>();

    Map<String, List<Revision>> revisions = new HashMap<>();
    for(GitRevision gitRevision : gitRevisions) {
      Map<String, String> files = gitRevision.getFiles();
      if( files != null ) {
        for(Map.Entry<String, String> entry : files.entrySet()) {
          String file = entry.getKey();
          String mode = entry.getValue();
          List<Revision> fileRevisions = revisions.get( file );
          if( fileRevisions == null ) {
            fileRevisions = new ArrayList<Revision>();
            revisions.put( file, fileRevisions );
          }
          Revision rev = new Revision( gitRevision.getName(), gitRevision.getDate(), gitRevision.getAuthor(), gitRevision.getComment() );
          // The first letter of the status is the change type, so "D" marks the file as deleted in
          // that revision.
          if( mode.charAt( 0 ) == 'D' ) {
            rev.setDeleted( true );
          }
          fileRevisions.add( rev );
        }
      }
      else if( !bNameStatus ) {
        List<Revision> fileRevisions = revisions.get( null );
        if( fileRevisions == null ) {
          fileRevisions = new ArrayList<Revision>();
          revisions.put( null, fileRevisions );
        }
        Revision rev = new Revision( gitRevision.getName(), gitRevision.getDate(), gitRevision.getAuthor(), gitRevision.getComment() );
        fileRevisions.add( rev );
      }
    }
    
    for(Map.Entry<String, List<Revision>> entry : revisions.entrySet()) {
      history.put( entry.getKey(), new HistoryTree( entry.getValue() ) );
    }

    // When git ran at the workspace root, the keys are already relative to the workspace.
    if( rootDir.equals( workspace ) ) {
      return history;
    }
    
    // If working within a submodule, rootDir will differ from the workspace,
    // so repo paths should be converted from being relative to rootDir to being relative to the workspace.
    Map<String, HistoryTree> result = new HashMap<>();
    for(Map.Entry<String, HistoryTree> entry : history.entrySet()) {
      String key = entry.getKey();
      if( key != null ) {
        // Example: rootDir "/ws/sub" and key "src/A.java" give "/ws/sub/src/A.java", which is then
        // made relative to "/ws".
        String absPath = GitSourceControl.getLocalFile( key, rootDir ).getAbsolutePath();
        String relPath = SourceControlUtil.getRelativePath(absPath, workspace, true);
        result.put( relPath, entry.getValue() );
      }
      else {
        result.put( null, entry.getValue() );
      }
    }
    return result;
  }
  
  /**
   * Returns the first stored instance equal to str, so repeated authors, hashes and paths share
   * one String. The lock lets parses that share one map update it safely. A null value is returned
   * as null.
   */
  private static String unique( Map<String, String> uniqueStrings, String str ) {
    if( str == null ) {
      return null;
    }
    synchronized (uniqueStrings) {
      String result = uniqueStrings.get( str );
      if( result == null ) {
        uniqueStrings.put( str, str );
        result = str;
      }
      return result;
    }
  }

  // pass null processor to save all revisions...
  // ...pass null allParents to ignore parents
  private static List<GitRevision> parseLogOutput( InputStream stream, IScanProcessor processor,
      boolean bNameStatus, Map<String, String> uniqueStrings, Map<String, String[]> allParents ) {
    GitRevision current = null;
    List<GitRevision> revisions = new ArrayList<GitRevision>();
    Iterator<String> lineIt = VCMCommandUtil.lines( stream, "UTF-8" ).iterator();
    while( lineIt.hasNext() ) {
      String sLine = lineIt.next();
      // Blank lines in git's output, such as those between a header and its file list, are
      // skipped.
      if( UString.isEmptyTrimmed( sLine ) ) {
        continue;
      }
      // A header line that does not end in #END# is joined with the lines that follow until one
      // does. The lines are joined with no separator, so "#START#...|fix" followed by "more#END#"
      // becomes "...|fixmore#END#".
      if( sLine.startsWith( PREFIX ) ) {
        StringBuffer formattedLine = new StringBuffer( sLine.length() );
        while( !sLine.endsWith( SUFFIX ) && lineIt.hasNext() ) {
          formattedLine.append( sLine );
          sLine = lineIt.next();
        }
        formattedLine.append( sLine );
        sLine = formattedLine.toString();
        String[] parts = splitFormattedLine( sLine );
        // A header with fewer than four fields creates no new revision.
        if( parts.length < 4 ) {
          continue;
        }
        current = new GitRevision( unique(uniqueStrings, parts[0]) );
        // Seconds are converted to milliseconds, e.g. 12 becomes 12000.
        current.setDate( Long.parseLong( parts[1] ) * 1000 );
        current.setAuthor( unique(uniqueStrings, parts[2]) );
        if( allParents != null ) {
          // 0-parent commit is the first commit (parts[3] is empty); 1-parent commit is a normal commit;
          // n-parent commit is a merge commit (comprised of "n" leaf commits)
          String[] parentNames = parts[3].isEmpty() ? new String[0] : parts[3].split( " " );
          allParents.put( current.getName(), parentNames );
        }
        current.setComment( parts.length == 5 ? parts[4] : "" );
        // With a processor, the revision exists only to describe the file lines that follow it.
        if( processor == null ) {
          revisions.add( current );
        }
        continue;
      }
      if( bNameStatus ) {
        // A file line is the status, a tab and the path, e.g. "M\tsrc/A.java"; the split limit of
        // 2 keeps any further tabs in the path part.
        String[] columns = sLine.split( "\t", 2 );
        if( columns.length != 2 ) {
          Logger.getLogger().error( "Unexpected log output line: " + sLine );
        }
        char status = columns[0].charAt( 0 );
        String file = null;
        // A four-character rename status with a score, as in "R100\told.txt\tnew.txt", is recorded
        // under its new name "new.txt".
        if( 'R' == status /* rename */ && columns[0].length() == 4 ) {
          String[] fileNames = columns[1].split( "\t" );
          if( fileNames.length != 2 ) {
            Logger.getLogger().error( "Unexpected log output line: " + sLine );
          }
          file = fileNames[1];
        }
        else {
          file = columns[1];
        }
        // File lines that come before any valid header are not recorded.
        if( current != null ) {
          if( processor != null ) {
            // A/D status letters become the added and deleted flags.
            processor.scanFile(
                file, current.getName(), current.getDate(), current.getAuthor(), current.getComment(), 'A' == status,
                'D' == status );
          }
          else {
            // The full status code is stored as the file's mode, which
            // revisionListMapToHistoryTreeMap later reads.
            current.addFile( unique(uniqueStrings, file), unique(uniqueStrings, columns[0]) );
          }
        }
      }
    }
    return revisions;
  }

  /**
   * Example: "#START#h|5|Ann|p1|fix a|b#END#" gives "h", "5", "Ann", "p1" and "fix a|b".
   */
  private static String[] splitFormattedLine( String sLine ) {
    if( sLine.startsWith( PREFIX ) ) {
      sLine = sLine.substring( PREFIX.length() );
    }
    if( sLine.endsWith( SUFFIX ) ) {
      sLine = sLine.substring( 0, sLine.length() - SUFFIX.length() );
    }
    return sLine.split( "\\|", 5 );
  }

}
