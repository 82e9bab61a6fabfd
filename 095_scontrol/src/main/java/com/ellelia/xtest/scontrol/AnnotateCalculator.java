package com.ellelia.xtest.scontrol;

import com.ellelia.xtest.common.encoding.EncodingUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.scontrol.api.Difference;
import com.ellelia.xtest.scontrol.api.FileAnnotations;
import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Provides computing file annotations from source control repository using the provided
 * implementation of {@link ISourceControl} interface.
 *
 */
public final class AnnotateCalculator
{
  /**
   * Initial capacity only; the list grows for longer files.
   */
  private static final int _DEFAULT_LIST_SIZE = 1000;    // initial capacity of line annotations list
  private static final int _DEFAULT_BUFF_SIZE = 20*1024; // 20 kB constant

///////////////////////////////////////////////////////////////////////////////
// Public features
//////////////////////////////////////////////////////////////////////////////

  /**
   * Calculates {@link FileAnnotations FileAnnotations} for the specified file using
   * the given {@link ISourceControl ISourceControl}.
   * @param aFile File to get a file name in the repository.
   */
  public static FileAnnotations calculateAnnotations( ISourceControl sourceControl, File aFile )
    throws SourceControlException
  {
    // A date of -1 means the full history with local modifications applied.
    return calculateAnnotations( sourceControl, aFile, -1l, false );
  }
  
  /**
   * Calculates {@link FileAnnotations FileAnnotations} for the specified file using
   * the given {@link ISourceControl ISourceControl}.
   * @param aFile File to get a file name in the repository.
   * @param ilForDate Calculate last authors for last changes before date specified by this
   *                  argument. If value is less than zero then this argument will be ignored
   *                  (Last authors for complete file history will be calculated). Local
   *                  modifications are applied only when the value is -1.
   * @param bMergeSameUser if <code>true</code> consecutive revisions on the file history
   *        made by the same author (ignoring case) are reduced to the first one on the list.
   */
  public static FileAnnotations calculateAnnotations( ISourceControl sourceControl, 
                                                      File aFile, 
                                                      long ilForDate,
                                                      boolean bMergeSameUser )
    throws SourceControlException
  {
    String sPath = aFile.getAbsolutePath();
    HistoryTree historyTree = sourceControl.getHistory( aFile );
    List<Revision> historyList = SourceControlUtil.getWorkingHistory(sourceControl,sPath,historyTree);
    // delete deleted according to sources control revisions
    Iterator<Revision> iterator = historyList.iterator();
    // Deleted revisions are dropped before trimming and merging, so they never supply line
    // content.
    while( iterator.hasNext() ) {
      Revision rev = iterator.next();
      if( rev.isDeleted() ) {
        iterator.remove();
      }
    }
    
    // Any negative date skips trimming, but only exactly -1 later applies local diffs.
    if( ilForDate >= 0 ) {
      historyList = trimHistory( historyList, ilForDate );
    }
    
    if( bMergeSameUser ) {
      historyList = mergeHistoryByUser( historyList );
    }
    
    // An empty history gives empty annotations rather than an exception.
    if( historyList.isEmpty() ){
      Logger.getLogger().warn( "Cannot calculate annotations for path: " + sPath + ". No file history found." );
      FileAnnotations fa = new FileAnnotations();
      return fa;
    }
        
    BufferStream buffer = new BufferStream( _DEFAULT_BUFF_SIZE );
    List<Revision> lineAnnots = new ArrayList<Revision>( _DEFAULT_LIST_SIZE );

    // annotate in loop all revisions
    int historySize = historyList.size();
    // The list runs newest first, so it is walked from the end: the oldest revision is checked
    // out, then each newer diff is applied.
    for( int i = historySize-1; i >= 0; i-- ) {
      Revision currRev = historyList.get( i );

      // get original path from current revision
      String sOriginalPath = historyTree.getOriginalPath( currRev.getName() );
      IRepositoryPath originalPath = sOriginalPath != null ? new RepositoryPath( sOriginalPath ) : null;
      
      // The oldest revision gives every line its initial owner; line count comes from the
      // checked-out bytes.
      if( i == historySize - 1 ) {
        checkoutFile( sourceControl, aFile, originalPath, currRev, buffer );
        int lines = countLines( buffer.getBuffer(), buffer.size() );
        
        for( int j = 0; j < lines; j++ ) {
          lineAnnots.add(currRev);
        }

      } else {
        // The diff goes from the next older revision to this one.
        Revision prevRev = historyList.get(i + 1);
        List<Difference> diffs;
        if( originalPath != null ) {
          diffs = sourceControl.diff(originalPath, prevRev, currRev);
        } else {
          diffs = sourceControl.diff(aFile, prevRev, currRev );
        }
        processDiffs( lineAnnots, diffs, currRev );
      }
    }

    // Uncommitted changes are annotated last with the synthetic LOCALLY_MODIFIED revision.
    boolean bApplyLocalDifferences = (ilForDate == -1);
    if( bApplyLocalDifferences ){
      List<Difference> diffs = sourceControl.diff( aFile );
      Revision currRev = new Revision( FileAnnotations.LOCALLY_MODIFIED.getRevision(),
                                       FileAnnotations.LOCALLY_MODIFIED.getDate(),
                                       FileAnnotations.LOCALLY_MODIFIED.getAuthor(), "" );
      processDiffs( lineAnnots, diffs, currRev );
    }
    
    FileAnnotations annotations = createFileAnnotations( lineAnnots );

    if( bApplyLocalDifferences){
      annotations.setMergedWithLocalDiffs( true );
    }
    return annotations;
  }

  /**
   * Returns user names list of last file authors, calculated with consecutive revisions
   * of the same author merged.
   * @param aFile File to get a file name in the repository.
   * @return Array with user names of last authors
   * @throws SourceControlException if some source control problem happened
   */
  public static String[] getLastAuthors( ISourceControl sourceControl, File aFile )
    throws SourceControlException
  {
    FileAnnotations annotations = calculateAnnotations( sourceControl, aFile, -1, true );
    String[] asAuthors = annotations.getLastAuthors();
    return asAuthors;
  }


///////////////////////////////////////////////////////////////////////////////
// Implementation
///////////////////////////////////////////////////////////////////////////////

  private AnnotateCalculator() {}

  /**
   * Checkouts content to specified buffer.
   * @param sc Source control
   * @param file File to annotate (Used to get repository path if not set)
   * @param path Optional repository path
   * @param revision Revision which content will be checkouted.
   * @param out Buffer receiving the content
   * @throws SourceControlException
   */
  private static void checkoutFile( ISourceControl sc, File file, IRepositoryPath path, Revision revision, BufferStream out )
    throws SourceControlException
  {
    if( path == null ) {
      path = sc.getRepositoryPath( file );
    }
    // The buffer is reused, so it must be emptied before each checkout.
    out.reset();
    sc.getContent( path, revision.getName(), out );
  }

  /**
   * Applies diffs to processed file annotations.
   * @param lineAnnots Current annotations
   * @param diffs diffs to apply
   * @param currRev revision related with diffs
   */
  private static void processDiffs( List<Revision> lineAnnots, List<Difference> diffs, Revision currRev ){
    int diffSize = diffs.size();
    // Diffs are applied from last to first so earlier line numbers stay valid while lines are
    // inserted or removed.
    for(int i = diffSize - 1; i >= 0; i--) {
      Difference diff = diffs.get(i);
      switch(diff.getType()) {
        case 'a':
          int endTarget = diff.getRightEnd();
          for(int j = diff.getRightStart(); j <= endTarget; j++) {
            // An append inserts after left line N, which is list index N in 0-based terms; every
            // added line is inserted at the same index.
            int index = diff.getLeftStart();
            // Indexes past the list end are skipped rather than allowed to throw.
            if( index <= lineAnnots.size() ) {
              lineAnnots.add(index, currRev);
            }
          }
          break;
        case 'c':
          int endSource = diff.getLeftEnd();
          for(int j = diff.getLeftStart(); j <= endSource; j++) {
            int index = j - 1;
            if( index < lineAnnots.size() ) {
              lineAnnots.set(index, currRev);
            }
          }
          // Changed ranges of unequal size are resized at the block start; for example 2 lines
          // replaced by 5 inserts 3 more entries.
          int sourceChanges = diff.getLeftEnd() - diff.getLeftStart() + 1;
          int targetChanges = diff.getRightEnd() - diff.getRightStart() + 1;

          int delta = targetChanges - sourceChanges;
          int absDiff = Math.abs(delta);
          for(int j = 0; j < absDiff; j++) {
            if(delta > 0) {
              int index = diff.getLeftStart() - 1;
              if( index <= lineAnnots.size() ) {
                lineAnnots.add(index, currRev);
              }

            } else {
              int index = diff.getLeftStart() - 1;
              if( index < lineAnnots.size() ) {
                lineAnnots.remove(index);
              }
            }
          }

          break;
        case 'd':
          int startSource = diff.getLeftStart();
          // Lines are removed from the end of the range down so the remaining indexes do not
          // shift.
          for(int j = diff.getLeftEnd(); j >=  startSource; j--) {
            int index = j - 1;
            if( index < lineAnnots.size() ) {
              lineAnnots.remove(index);
            }
          }
          break;
      }
    }
  }

  /**
   * Returns number of lines in the buffer content.
   *
   * @param buf Buffer(file) to as content to calculate a number of lines
   * @param length Number of bytes in buffer.
   * @return Number of lines. Returns 0 if buffer is empty or length is not positive.
   */
  public static int countLines( byte[] buf, int length ) {
    // Also returns 0 for an empty array, even when the length is positive.
    if( buf.length == 0 || length <= 0 ) {
      return 0;
    }
    if(length > buf.length) {
      Logger.getLogger().warn( "Number of bytes in buffer is grater than buffer size!!" );
      length = buf.length;
    }
    BufferedReader reader = null;
    int count = 0;
    try {
      ByteArrayInputStream in = new ByteArrayInputStream( buf, 0, length);
      // Lines are decoded with the platform encoding; a final line without a newline is still
      // counted.
      reader = new BufferedReader( new InputStreamReader( in, EncodingUtil.getNativeEncoding() ));

      while( reader.readLine() != null ) {
        count++;
      }

    } catch( IOException e ) {
      Logger.getLogger().warn( e );

    } finally {
      IOUtils.close( reader );
    }
    return count;
  }

  /**
   * Removes elements from history having greater date than specified by <code>ilForDate</code>
   * argument.
   * @param historyList History to trim
   * @param ilForDate All items on the history newer than this date will be removed.
   * @return Trimed history. If no item is left, the last item of
   *         <code>historyList</code> is kept on the list.
   */
  private static List<Revision> trimHistory( List<Revision> historyList, long ilForDate ) {
    int historySize = historyList.size();
    List<Revision> trimedList = new ArrayList<Revision>( historySize );
    for( int i = 0; i < historySize; i++ ) {
      Revision revision = historyList.get( i );
      // Revisions dated exactly on ilForDate are kept.
      if( ilForDate >= revision.getDate() ) {
        trimedList.add( revision );
      }
    }
    // If every revision is newer than the date, the last list entry is kept so annotation still
    // has a base.
    if( historySize > 0 && trimedList.size() == 0 ) {
      trimedList.add( historyList.get( historySize-1 ) );
    }
    return trimedList;
  }

  /**
   * Merges consecutive history items created by same user (ignoring case) into one item,
   * keeping the first one on the list.
   * @param historyList History list to merge
   * @return Merged history
   */
  private static List<Revision> mergeHistoryByUser( List<Revision> historyList ) {
    List<Revision> mergedHistory = new ArrayList<Revision>( historyList.size() );
    
    // newest item, first on the list
    Revision prevItem = null; 
    int historySize = historyList.size();
    for( int i = 0; i < historySize; i++ ) {
      Revision rev = historyList.get( i );
      // put on list only the newest user revision (that is first one)
      if( prevItem == null || !prevItem.getAuthor().equalsIgnoreCase(rev.getAuthor()) ) { 
        mergedHistory.add( rev );
      }
      prevItem = rev;
    }
    
    return mergedHistory;
  }
  
  /**
   * Creates file annotations object from list of line revisions.
   * @param lineAnnots Line revisions. Each one is added to file annotations
   *        as AnnotationLine.
   * @return File annotations object. Never returns <code>null</code>.
   */
  private static FileAnnotations createFileAnnotations( List<Revision> lineAnnots ){
    FileAnnotations annotations = new FileAnnotations();
    for( Revision revision : lineAnnots ) {
      // The synthetic local revision is matched by name and mapped back to the shared
      // LOCALLY_MODIFIED line.
      if( FileAnnotations.LOCALLY_MODIFIED.getRevision().equals( revision.getName() ) ) {
        annotations.addLineAnnotation( FileAnnotations.LOCALLY_MODIFIED );
      } else {
        FileAnnotations.AnnotationLine line = new FileAnnotations.AnnotationLine( revision.getName(), revision.getDate(), revision.getAuthor() );
        annotations.addLineAnnotation( line );
      }
    }
    
    return annotations;
  }


///////////////////////////////////////////////////////////////////////////////
// Internal classes
//////////////////////////////////////////////////////////////////////////////
  /**
   * Quick directly accessed buffer stream.
   */
  private static class BufferStream extends ByteArrayOutputStream
  {
    public BufferStream( int size ){
      super( size );
    }

    /**
     * Exposes the internal array without copying; only the first size() bytes are valid.
     */
    public byte[] getBuffer(){
      return buf;
    }
  }


}
