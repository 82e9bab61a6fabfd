package com.ellelia.xtest.reports.xml.storage;

import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.results.xapi.handlers.IStaticProjectStatistics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Per-project counters for static analysis. Files are counted as distinct refs in sets, so adding
 * the same file twice does not raise the count; errors and lines are plain sums.
 */
public class StaticProjectStatistics implements IStaticProjectStatistics {

  //
  // raw fields
  //

  private Set<String>              _totalFiles     = null;
  /**
   * Guarded by its own lock in the covered-file methods because those also change the covered line
   * total; other counters take no lock.
   */
  private final Map<String,Integer> _coveredFiles;
  private int                      _totalErrors    = 0;
  private int                      _suppressedErrors = 0;
  private int                      _qfixErrors     = 0;
  private int                      _totalLines     = 0;
  private int                      _coveredLines   = 0;
  private Map<String,Integer>      _authorsErrors  = null;
  private Set<String>              _faCheckedFiles = null;
  private Set<String>              _faTotalFiles   = null;

  //
  // ctors
  //

  public StaticProjectStatistics() {
    _totalFiles = new HashSet<String>();
    _coveredFiles = new HashMap<String,Integer>();
    _authorsErrors = new HashMap<String,Integer>();
    _faTotalFiles = new HashSet<String>();
    _faCheckedFiles = new HashSet<String>();
  }

  //
  // IStaticProjectStatistics
  //

  @Override
  public int getTotalErrors() {
    return _totalErrors;
  }

  @Override
  public int getTotalErrors( String sAuthor ) {
    // Authors never seen, including a null author that was never counted, give 0.
    Integer errorsCount = _authorsErrors.get( sAuthor );
    if( errorsCount == null ) {
      return 0;
    }
    return errorsCount.intValue();
  }

  @Override
  public int getSuppressedErrors() {
    return _suppressedErrors;
  }

  @Override
  public int getQFixErrors() {
    return _qfixErrors;
  }

  @Override
  public int getTotalFiles() {
    return _totalFiles.size();
  }

  @Override
  public int getCoveredFilesCount() {
    return _coveredFiles.size();
  }

  public String[] getCoveredFileLocationRefs() {
    return _coveredFiles.keySet().toArray( new String[ _coveredFiles.size() ] );
  }

  @Override
  public int getTotalLines() {
    return _totalLines;
  }

  @Override
  public int getCoveredLines() {
    return _coveredLines;
  }

  //
  // API
  //

  public void incrementTotalErrors( String sAuthor ) {
    _totalErrors++;
    Integer totalAuthorsTotalErrors = _authorsErrors.get( sAuthor );
    // A null author is a valid key in the HashMap, so errors without an author are counted under
    // null.
    if( totalAuthorsTotalErrors == null )
      totalAuthorsTotalErrors = UInteger.get( 1 );
    else
      totalAuthorsTotalErrors = UInteger.get( totalAuthorsTotalErrors.intValue() + 1 );
    _authorsErrors.put( sAuthor, totalAuthorsTotalErrors );
  }

  public void incrementSuppressedErrors() {
    _suppressedErrors++;
  }

  public void incrementQFixErrors() {
    _qfixErrors++;
  }

  public void incrementTotalFiles( String sFileRef ) {
    _totalFiles.add( sFileRef );
  }
  
  public void incrementFATotalFiles( String sFileRef ) {
    _faTotalFiles.add( sFileRef );
    // Every flow-analysis file is also a total file, so the FA total never exceeds the total file
    // count.
    _totalFiles.add( sFileRef );
  }

  /**
   * Describes how much lines are covered for file specified by sFileRef.
   * Value of numLines is stored for the file and added to the total number of covered lines.
   * @param sFileRef fileRef
   * @param numLines number of covered lines to add
   */
  public void incrementCoveredFiles( String sFileRef, int numLines ) {
    synchronized( _coveredFiles ) {
      // Re-adding a file replaces its stored count and its share of the total, e.g. 10 then 4 for
      // one file leaves the map and the total at 4.
      Integer oldLines = _coveredFiles.put( sFileRef, UInteger.get( numLines ) );
      if( oldLines != null ) {
        _coveredLines -= oldLines.intValue();
      }
      _coveredLines += numLines;
    }
  }

  public void removeCoveredFiles( String sFileRef ) {
    synchronized( _coveredFiles ) {
      Integer numLines = _coveredFiles.remove( sFileRef );
      if( numLines != null ) {
        // Subtracts only the last stored count for the file; unknown refs change nothing.
        _coveredLines -= numLines.intValue();
      }
    }
  }

  /**
   * Number of lines for all processed files.
   * @param linesNum number of lines to add
   */
  public void incrementTotalLines( int linesNum ) {
    _totalLines += linesNum;
  }

  @Override
  public int getFACheckedFilesCount() {
    return _faCheckedFiles.size();
  }

  public void incrementFACheckedFiles( String sFileRef ) {
    _faCheckedFiles.add( sFileRef );
    // A checked FA file is also counted as an FA total file and a total file.
    incrementFATotalFiles( sFileRef );
  }

  @Override
  public int getFATotalFilesCount() {
    return _faTotalFiles.size();
  }

}
