/*
 * Derives authorship facts for local files from a source-control interface: which lines changed
 * since a date, who last touched a line or line range, who wrote most lines, and when a file last
 * changed. Line-level queries go through getFileAnnotations, which merges local diffs into the
 * annotations when the control reports the file modified and the annotations lack them. Revision
 * and date queries go through getWorkingHistory, which finds the working revision and takes its
 * history from the tree. changedLines picks one of three routes: a directory-wide local diff for
 * negative dates, annotations, or a diff against a revision. groupByContainer separately buckets
 * inputs by parent directory, folding nested directories into their outermost listed ancestor.
 */
package com.ellelia.xtest.authorship.internal.computer;

import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.collections.CountMap;
import com.ellelia.xtest.common.collections.DefaultMap;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.scontrol.api.Difference;
import com.ellelia.xtest.scontrol.api.FileAnnotations;
import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.IFileStatus;
import com.ellelia.xtest.scontrol.api.IFullFileStatus;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.ISourceControlHelper;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scope.api.authorship.IAuthorshipComputer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Additional utility methods for computers based on standard SCM functionality.
 */
public final class ScmAuthorshipComputerUtil {

  /**
   * Private constructor: the class has only static members, so no instances are made.
   */
  private ScmAuthorshipComputerUtil() {
    //
  }

  /**
   * Groups list of files by their containers.
   */
  public static Map<File, List<ITestableInput>> groupByContainer( List<ITestableInput> files ) {
    // Relies on the map's get supplying a list for a new key, so directories can be filled without
    // a presence check. Inputs with no file or no parent directory are logged and left out of
    // every group.
    Map<File, List<ITestableInput>> groups = DefaultMap.defaultListMap();
    for( ITestableInput input : files ) {
      File file = TestableInputUtil.getFile( input );
      if( file == null ) {
        Logger.getLogger().warn( "Null location for file: " + input ); //$NON-NLS-1$
      } else {
        File parentDir = file.getParentFile();
        if( parentDir != null ) {
          groups.get( parentDir ).add( input );
        } else {
          Logger.getLogger().warn( "Null parent dir for file: " + file ); //$NON-NLS-1$
        }
      }
    }
    // eliminating overlaping
    boolean bOptimizedOverlaping = true;
    // Each pass moves every group whose directory has an ancestor among the current keys into its
    // nearest such ancestor, and repeats until a pass merges nothing. Example: with keys /a, /a/b
    // and /a/b/c, the first pass puts /a/b's inputs under /a and /a/b/c's under /a/b; the second
    // pass folds /a/b into /a, leaving the single key /a.
    while( bOptimizedOverlaping ) {
      bOptimizedOverlaping = false;
      Map<File, List<ITestableInput>> optimized = DefaultMap.defaultListMap();
      for( Map.Entry<File, List<ITestableInput>> entry : groups.entrySet() ) {
        File container = entry.getKey();
        File parent = getParent( container, groups.keySet() );
        if( parent != null ) {
          bOptimizedOverlaping = true;
          optimized.get( parent ).addAll( entry.getValue() );
        } else {
          optimized.get( container ).addAll( entry.getValue() );
        }
      }
      // The loop ends only once no key has an ancestor among the keys, so the returned directories
      // never nest.
      groups = optimized;
    }

    return groups;
  }

  /**
   * Returns the 1-based line numbers of sPath that count as changed since date. A negative date
   * means local changes only. On the annotation route, a date of zero selects only locally
   * modified lines, while a positive date also selects lines annotated at or after it.
   */
  public static int[] changedLines( ISourceControl sourceControl, String sPath, long date )
    throws SourceControlException {

    if( date < 0 ) {
      return locallyChangedLines( sourceControl, sPath );
    }

    File file = new File( sPath );

    // The annotation route is taken only when the control has a helper whose
    // isUsingAnnotateCalculator is false; with no helper the diff route is used.
    if( isUseAnnotateToComputeChangedLines( sourceControl ) ) {
      FileAnnotations annots = getFileAnnotations( file, sourceControl );
      int[] changed = new int[annots.getLineCount()];
      int changedIdx = 0;
      for( int i = 1, lineCount = annots.getLineCount(); i <= lineCount; i++ ) {
        try{
          final FileAnnotations.AnnotationLine line = annots.getAnnotationForLine( i );
          if( annots.isLocallyModified( i ) || ((date > 0) && (line.getDate() >= date)) ) {
            changed[changedIdx] = i;
            changedIdx++;
          }
        } catch( ArrayIndexOutOfBoundsException e ) {
          // A line the annotations cannot answer for is logged and treated as unchanged, so the
          // scan still finishes.
          Logger.getLogger().warn( "Missing annotation for line: " + i + " Path=" + sPath ); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }

      int[] result = new int[changedIdx];
      System.arraycopy( changed, 0, result, 0, result.length );
      return result;
    } else {
      List<Difference> diffList = null;
      // Diffs against the newest working-history revision not newer than date; when none exists
      // the whole file becomes one added chunk.
      Revision revision = getRevision( sourceControl, sPath, date );
      if( revision != null ) {
        diffList = sourceControl.diff( file, revision );
      } else {
        try {
          List<String> lines = new ArrayList<String>();
          FileUtil.readFile( new File( sPath ), lines );
          // no revision to compare against, so all lines are marked as changed
          Difference difference = new Difference( 1, 1, 1, lines.size(), 'a' );
          diffList = new ArrayList<Difference>( Arrays.asList( difference ) );
        } catch( IOException exc ) {
          // If the file cannot be read, diffList stays null and getChangedLines yields the empty
          // line set.
          Logger.getLogger().warn( exc );
        }
      }
      return getChangedLines( diffList );
    }
  }

  /**
   * line is 1-based. A number past the end yields the last line's author, or null when the
   * annotations hold no lines.
   */
  public static String getLastAuthor( ISourceControl sourceControl, String sPath, int line )
    throws SourceControlException {

    String[] asAuthors = getLastAuthors( sourceControl, sPath );
    if( line > asAuthors.length ) {
      Logger
        .getLogger()
        .warn(
          "Requested line number is greater than number of lines returned by SourceControl: " + line + " > " + asAuthors.length ); //$NON-NLS-1$ //$NON-NLS-2$
      // don't arise the exception, but don't stop testing too
      return (asAuthors.length > 0 ? asAuthors[asAuthors.length - 1] : null);
    }
    return asAuthors[line - 1];
  }

  public static String[] getLastAuthors( ISourceControl sourceControl, String sPath ) throws SourceControlException {
    File file = new File( sPath );
    FileAnnotations annots = getFileAnnotations( file, sourceControl );

    return annots.getLastAuthors();
  }

  /**
   * A range of one line delegates to the single-line lookup. Otherwise the first locally modified
   * line ends the scan with the local-modification author; failing that, the author of the line
   * with the strictly newest date wins, so ties keep the earlier line. Example: dates 5, 9, 9 give
   * the second line's author. An empty string comes back when no line could be read.
   */
  public static String getLastAuthor( ISourceControl sourceControl, String sPath, int beginLine, int endLine )
    throws SourceControlException {

    if( beginLine == endLine ) {
      return getLastAuthor( sourceControl, sPath, beginLine );
    }

    File file = new File( sPath );
    FileAnnotations annots = getFileAnnotations( file, sourceControl );

    // -1 starts below the dates compared, so the first readable line sets the author.
    long date = -1;
    String sAuthor = ""; //$NON-NLS-1$

    // find newest date from all the lines
    for( int i = beginLine; i <= endLine; i++ ) {
      try{
        if( annots.isLocallyModified( i ) ) {
          sAuthor = FileAnnotations.LOCALLY_MODIFIED.getAuthor();
          break;
        }
        long lineDate = annots.getAnnotationForLine( i ).getDate();
        if( lineDate > date ) {
          sAuthor = annots.getAnnotationForLine( i ).getAuthor();
          date = lineDate;
        }
      } catch( IndexOutOfBoundsException e ) {
        Logger.getLogger().warn( "Missing annotation for line: " + i + " Path=" + sPath ); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }

    return sAuthor;
  }

  /**
   * Counts annotated lines per author over the inclusive range, with local edits included through
   * getFileAnnotations, and returns the author counted most; a one-line range uses getLastAuthor
   * instead.
   */
  public static String getTopAuthor( ISourceControl sourceControl, String sPath, int beginLine, int endLine )
    throws SourceControlException {

    if( beginLine == endLine ) {
      return getLastAuthor( sourceControl, sPath, beginLine );
    }

    File file = new File( sPath );
    FileAnnotations annots = getFileAnnotations( file, sourceControl );

    CountMap<String> counters = new CountMap<String>();

    // count lines by authors
    for( int i = beginLine; i <= endLine; i++ ) {
      try {
        String sLineAuhtor = annots.getAnnotationForLine( i ).getAuthor();
        counters.count( sLineAuhtor );
      } catch( IndexOutOfBoundsException e ) {
        Logger.getLogger().warn( "Missing annotation for line: " + i + " Path=" + sPath ); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }

    // get guy with most lines written...
    String sTopGuy = counters.getTopKey();
    if( sTopGuy == null ) {
      // no lines counted
      return ""; //$NON-NLS-1$
    }

    return sTopGuy;
  }

  public static String getLastAuthor( ISourceControl sourceControl, String sPath ) throws SourceControlException {
    File file = new File( sPath );
    return getLastAuthor( sourceControl, file );
  }

  /**
   * A file the control reports as modified is attributed to the local-modification author without
   * asking for the committed last author.
   */
  public static String getLastAuthor( ISourceControl scontrol, File file ) throws SourceControlException {
    if( scontrol.getStatus( file ).isModified() ) {
      return FileAnnotations.LOCALLY_MODIFIED.getAuthor();
    }
    return scontrol.getLastAuthor( file );
  }

  /**
   * Returns null when the working history is empty or every revision is newer than date;
   * changedLines then treats the file as wholly added.
   */
  public static Revision getRevision( ISourceControl sourceControl, String sPath, long date )
    throws SourceControlException {

    Revision result = null;
    List<Revision> history = getWorkingHistory( sourceControl, sPath );
    if( history != null && history.size() > 0 ) {
      // first revision in the working history not newer than the given date
      for( Revision rev : history ) {
        if( rev.getDate() <= date ) {
          result = rev;
          break;
        }
      }
    }
    Logger.getLogger().debug( "getRevision(" + sPath + ',' + date + "): " + result );
    return result;
  }

  public static List<Revision> getWorkingHistory( ISourceControl sourceControl, String sPath )
    throws SourceControlException {

    File file = new File( sPath );
    HistoryTree historyTree = sourceControl.getHistory( file );

    return getWorkingHistory( sourceControl, sPath, historyTree );
  }

  public static List<Revision> getWorkingHistory( ISourceControl sourceControl, String sPath, HistoryTree historyTree )
    throws SourceControlException {

    return getWorkingHistory( sourceControl, sPath, historyTree, null );
  }

  /**
   * Never returns null: a missing working revision or an absent history both become an empty list.
   * status may be null, as the three-argument overload passes.
   */
  public static List<Revision> getWorkingHistory( ISourceControl sourceControl,
                                                  String sPath,
                                                  HistoryTree historyTree,
                                                  IFileStatus status )
    throws SourceControlException {
    
    String sWorkingRevision = getWorkingRevision( sourceControl, sPath, historyTree, status );

    List<Revision> workingHistory = (sWorkingRevision != null ? historyTree.getHistory( sWorkingRevision ) : null);
    if( workingHistory == null ) {
      workingHistory = Collections.emptyList();
    }
    Logger.getLogger().debug( "getWorkingHistory(" + sPath + "): " + workingHistory.size() );

    return workingHistory;
  }

  /**
   * A modified file reports the file system's timestamp; otherwise the first entry of the working
   * history supplies the date, and an empty history raises an exception rather than returning a
   * placeholder.
   */
  public static long lastModified( ISourceControl sourceControl, String sPath ) throws SourceControlException {
    File file = new File( sPath );
    if( sourceControl.getStatus( file ).isModified() ) {
      return file.lastModified();
    }

    List<Revision> history = getWorkingHistory( sourceControl, sPath );
    if( history.isEmpty() ) {
      throw new SourceControlException( "Cannot get working history for file: " + sPath ); //$NON-NLS-1$
    }

    return history.get( 0 ).getDate();
  }


  /*
   * Private stuff
   */

  private static String getWorkingRevision( ISourceControl scontrol, 
                                            String sPath, 
                                            HistoryTree history, 
                                            IFileStatus status )
    throws SourceControlException {
    
    // A full status already names the working revision, so no history or control query is needed.
    if ( status instanceof IFullFileStatus ) {
      return ((IFullFileStatus)status).getWorkingRevision();
    }
    // With at most one revision the tree's first revision is the working one; only with several
    // must the control be asked which one is checked out.
    if( history.getCount() <= 1 ) {
      // single revision or no history
      Revision rev = history.getFirstRevision();
      return rev != null ? rev.getName() : null;
    } else {
      // multiple revisions
      return scontrol.getWorkingRevision( new File( sPath ) );
    }
  }

  /**
   * Both annotation-based queries rely on this so that local edits appear in the line data.
   */
  private static FileAnnotations getFileAnnotations( File file, ISourceControl sourceControl )
    throws SourceControlException {

    FileAnnotations annots = sourceControl.getAnnotations( file );
    // There is a possibility that local changes are not added to annotations but
    // should be. Call "diff" and figure out if we have some local changes. If they
    // are not added, we should add them.
    if( !annots.isMergedWithLocalDiffs() && sourceControl.getStatus( file ).isModified() ) {
      List<Difference> diffList = sourceControl.diff( file );
      annots.applyLocalDifferences( diffList );
    }

    return annots;
  }

  /**
   * Diffs every plain file in the parent directory in one call and keeps only the entry for this
   * file; a file with no entry, or an interrupted diff, yields no changed lines.
   */
  private static int[] locallyChangedLines( ISourceControl sourceControl, String sPath )
    throws SourceControlException {
    File file = new File( sPath );
    File parentDir = file.getParentFile();
    String[] asChildren = parentDir.list();
    List<File> files = new ArrayList<File>();

    // collect the plain files of the parent directory
    for( String element : asChildren ) {
      File child = new File( parentDir, element );
      if( !child.isDirectory() ) {
        files.add( child );
      }
    }

    File[] aFiles = files.toArray( new File[files.size()] );
    List<Difference> diffList = null;
    try {
      Map<File, List<Difference>> diffMap = sourceControl.diff( aFiles, null );
      diffList = diffMap.get( file );
      if( diffList == null ) {
        diffList = Collections.emptyList();
      }
    } catch( InterruptedException e ) {
      Logger.getLogger().warn( e.getMessage() );
      diffList = Collections.emptyList();
    }
    return getChangedLines( diffList );
  }

  /**
   * A null list yields the shared empty array; otherwise each chunk appends its own changed line
   * numbers in chunk order before they are unboxed into an array.
   */
  private static int[] getChangedLines( List<Difference> diffs ) {
    List<Integer> changedLines = new ArrayList<Integer>();
    if( diffs == null ) {
      return IAuthorshipComputer.EMPTY_LINES;
    }
    for( Difference chunk : diffs ) {
      chunk.addChangedLines( changedLines );
    }
    //convert to integers
    int[] aChangedLines = new int[changedLines.size()];
    for( int i = 0; i < aChangedLines.length; i++ ) {
      aChangedLines[i] = changedLines.get( i );
    }
    return aChangedLines;
  }

  /**
   * Chooses the route in changedLines: true only for a helper whose isUsingAnnotateCalculator is
   * false.
   */
  private static boolean isUseAnnotateToComputeChangedLines( ISourceControl scontrol ) {
    ISourceControlHelper helper = scontrol.getHelper();
    if( helper != null ) {
      return !helper.isUsingAnnotateCalculator();
    }
    return false;
  }

  /**
   * Returns the nearest proper ancestor of child that is present in parents, or null; child itself
   * is never matched, so a key never becomes its own parent.
   */
  private static File getParent( File child, Set<File> parents ) {
    File parent = child.getParentFile();
    while( parent != null ) {
      if( parents.contains( parent ) ) {
        return parent;
      }
      parent = parent.getParentFile();
    }
    return null;
  }

}
