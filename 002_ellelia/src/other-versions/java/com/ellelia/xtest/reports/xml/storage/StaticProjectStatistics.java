package com.ellelia.xtest.reports.xml.storage;

import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.results.xapi.handlers.IStaticProjectStatistics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Tracks violation, source files and authors count for a particular serialization root
 * element.
 */
public class StaticProjectStatistics implements IStaticProjectStatistics {

  /**
   * Counts violations that are not suppressed; suppressed ones go to _suppressedErrors instead.
   */
  private int _totalErrors;
  private int _suppressedErrors;
  private int _qfixErrors;

  /**
   * Keys may include null when a violation carries no author attribute; HashMap accepts it.
   */
  private Map<String, Integer> _authorsErrors = null; //per author totals
  private Set<String> _faCheckedFiles = null; //flow analysis files
  /**
   * Every file added here is also added to _totalFiles, keeping this set a subset of it.
   */
  private Set<String> _faTotalFiles = null; //flow analysis files (subset of _totalFiles)

  // All files that were run into at least once.
  private Set<String> _totalFiles = null;
  
  // covered files with their numbers of covered lines
  private final Map<String, Integer> _coveredFiles;  
  /**
   * Kept equal to the sum of the values in _coveredFiles by the add and remove methods.
   */
  private int _coveredLines;
  private int _totalLines;
  
  public StaticProjectStatistics(){
    _totalErrors = 0;
    _suppressedErrors = 0;
    _qfixErrors = 0;
    _coveredLines = 0;
    _totalLines = 0;
    _totalFiles = new HashSet<String>();    
    _coveredFiles = new HashMap<String, Integer>(); 
    _authorsErrors = new HashMap<String, Integer>();
    _faTotalFiles = new HashSet<String>();
    _faCheckedFiles = new HashSet<String>();
  }
  
  /**
   * Get the total number of reported violations for this root element.
   */
  @Override
  public int getTotalErrors(){
    return _totalErrors;
  }  
  
  /**
   * Get the total number of reported violations for the given author.
   */
  @Override
  public int getTotalErrors( String sAuthor ){
    Integer errorsCount = _authorsErrors.get( sAuthor );
    // An author with no recorded violations reports 0 rather than null.
    return ( errorsCount == null ) ? 0 : errorsCount;
  }

  /**
   * Get number of suppressed reported violations for this root element.
   */
  @Override
  public int getSuppressedErrors() {
    return _suppressedErrors;
  }
  
	/**
	 * Get number of QuickFix reported violations for this root element.
	 */
  @Override
	public int getQFixErrors() {
		return _qfixErrors;
	}
  
  /**
   * Get the total number of source files analyzed in this root element.
   */
  @Override
  public int getTotalFiles(){
    // Counts distinct file references, so the same file seen twice counts once.
    return _totalFiles.size();
  }
  
  /**
   * Get the number of covered files for this root element. 
   * 
   * @return count of covered files
   */
  @Override
  public int getCoveredFilesCount() {
    return _coveredFiles.size();
  }
  
  /**
   * Get the covered file location references for this root element. 
   */
  public String[] getCoveredFileLocationRefs() {
    return _coveredFiles.keySet().toArray(new String[_coveredFiles.size()]);
  }
  
  /**
   * Get the number of covered lines for this root element number of lines checked.
   * 
   * @return number of lines checked
   */
  @Override
  public int getCoveredLines() {
    return _coveredLines;
  }
  
  /**
   * Get the total number of lines coverage elements for this root element.
   * 
   * @return total number of lines
   */  
  @Override
  public int getTotalLines() {
    return _totalLines;
  }  
  
  /**
   * Increment the total number of violations for this root element.
   */
  @Override
  public void incrementTotalErrors( String sAuthor ){
    _totalErrors++;    

    //update author counters
    Integer totalAuthorsTotalErrors = _authorsErrors.get( sAuthor );
    
    if( totalAuthorsTotalErrors == null ){
      totalAuthorsTotalErrors = UInteger.get( 1 );
    }else{
      // Boxing goes through UInteger, so a value that may be shared is replaced rather than
      // changed in place.
      totalAuthorsTotalErrors = UInteger.get( totalAuthorsTotalErrors + 1 );
    }
    
    _authorsErrors.put( sAuthor, totalAuthorsTotalErrors );
  }  
  
  /**
   * Increment the number of suppressed errors.
   */
  @Override
  public void incrementSuppressedErrors(){
    _suppressedErrors++;    
  }

  /**
	 * Increment the number of quick fix errors.
	 */
  @Override
	public void incrementQFixErrors(){
		_qfixErrors++;
	}
  
  /**
   * Increment the total number of source files with violations for this root element.
   */
  @Override
  public void incrementTotalFiles( final String sFileRef ){
    // A set, so repeated references do not raise the count.
    _totalFiles.add( sFileRef );
  }
  
  /**
   * Increment the total number of source files with violations for this root element and
   * flow analysis.
   */
  public void incrementFATotalFiles( final String sFileRef ){
    _faTotalFiles.add( sFileRef );
    // Also added to _totalFiles so the flow analysis files stay a subset of all files.
    _totalFiles.add( sFileRef );
  }

  /**
   * Adds a file to the list of covered files, along with its number of lines checked.
   */
  public void incrementCoveredFiles(final String sFileRef, int numLines) {
    // Map update and line total change together under one lock so the sum stays consistent.
    // Putting the same file twice replaces its entry and its lines, e.g. 10 then 12
    // gives 12 lines for one file.
    synchronized (_coveredFiles) {
    Integer oldLines = _coveredFiles.put(sFileRef, UInteger.get(numLines));
    if (oldLines != null) {
      _coveredLines -= oldLines;
    }
    _coveredLines += numLines;
    }
  }  
  
  public void removeCoveredFiles( final String sFileRef ) {
    synchronized( _coveredFiles ) {
      Integer numLines = _coveredFiles.remove( sFileRef );
      // Removing a file that is not present leaves the line total unchanged.
      if( numLines != null ) {
        _coveredLines -= numLines;
      }
    }
  }
  
  /**
   * Increment the total number of lines in the static files of this root element.
   */
  @Override
  public void incrementTotalLines(final int linesNum) {
    _totalLines += linesNum;
  }
  
  /**
   * Return the total number of checked files for this root element and flow analysis.
   * 
   * @return flow analysis statistics
   */
  @Override
  public int getFACheckedFilesCount() {
    return _faCheckedFiles.size();
  }

  /**
   * Increment the total number of checked files for this root element and flow
   * analysis.
   * 
   * @param sFileRef a string value of the checked file reference
   */
  @Override
  public void incrementFACheckedFiles( final String sFileRef ) {
    _faCheckedFiles.add(sFileRef);
    // A checked file also counts as a flow analysis file and as a total file.
    incrementFATotalFiles( sFileRef );
  }

  /**
   * Return the total number of source files with violations for this root element
   * and flow analysis. Flow analysis source files is a subset of source files with
   * violations.
   * 
   * @return total number of flow analysis source files
   */
  @Override
  public int getFATotalFilesCount() {
    return _faTotalFiles.size();
  }
}
