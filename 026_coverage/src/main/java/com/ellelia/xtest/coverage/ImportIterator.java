package com.ellelia.xtest.coverage;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.coverage.api.results.ICoverageInfo;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator translates iterator's logic to Java iterator logic, so all stuff not related to CoverageImportIterator
 * logic can remain in CoverageImportIterator.
 */
public class ImportIterator implements ICoverageImportIterator {

  /**
   * Counts only infos handed out by next(), not those merely looked ahead to.
   */
  int _importedCount = 0;
  private final CoverageImportIterator _importIter;
  private ImportCoverageData _currentImportData = null;
  private boolean _staticInfosProcessed = false;
  private boolean _dynamicInfosProcessed = false;
  private Iterator<? extends ICoverageInfo> _currentCvgInfosIter = null;
  private ICoverageInfo _currentCvgInfo = null;

  ImportIterator( CoverageImportIterator importIter ) {
    _importIter = importIter;
    //move to first match
    moveToNext();
  }

  /**
   * @see java.util.Iterator#hasNext()
   */
  @Override
  public boolean hasNext() {
    if( _currentCvgInfo != null ) {
      return true;
    }
    return false;
  }

  /**
   * @see java.util.Iterator#next()
   */
  @Override
  public ICoverageInfo next() {
    if( _currentCvgInfo == null ) {
      throw new NoSuchElementException( "Iteration has no more elements ICoverageInfo instances." );
    }
    // The successor is fetched before returning, so next() may pull the following import data from
    // the wrapped iterator already.
    _importedCount++;
    ICoverageInfo currentCvgInfo = _currentCvgInfo;
    moveToNext();
    return currentCvgInfo;
  }

  /**
   * @see java.util.Iterator#remove()
   */
  @Override
  public void remove() {
    throw new UnsupportedOperationException( "Remove operation is not supported." );
  }

  /**
   * @see ICoverageImportIterator#getImportedFileHash(ITestableInput)
   */
  @Override
  public String getImportedFileHash( ITestableInput input ) {
    return _importIter.getImportedFileHash( input );
  }
  
  /**
   * Get error message, describing problem during importing.
   * @return the importErrorMessage
   */
  public String getErrorMessage() {
    return _importIter.getErrorMessage();
  }
  
  /**
   * Advance to the next coverage info: for each import data its static infos
   * are returned first, then its dynamic infos.
   */
  private void moveToNext() {
    // Loops past import data whose static and dynamic lists are both empty, so hasNext() is false
    // only when every remaining import data has been exhausted.
    while( _currentCvgInfosIter == null || !_currentCvgInfosIter.hasNext() ) {
      if( _currentImportData == null || (_staticInfosProcessed && _dynamicInfosProcessed) ) {
        //no more infos for currently iterated coverage import data
        if( !_importIter.hasNext() ) {
          //no more pairs of ICoverageInfos
          _currentCvgInfo = null;
          return;
        }
        _staticInfosProcessed = false;
        _dynamicInfosProcessed = false;
        // Assumes the wrapped iterator yields only ImportCoverageData; any other element type
        // fails with a ClassCastException.
        _currentImportData = _importIter.next();
      }

      // Static infos are always handed out before dynamic infos of the same import data.
      if( !_staticInfosProcessed ) {
        _staticInfosProcessed = true;
        _currentCvgInfosIter = _currentImportData.getStaticInfos().iterator();
      } else if( !_dynamicInfosProcessed ) {
        _dynamicInfosProcessed = true;
        _currentCvgInfosIter = _currentImportData.getDynamicInfos().iterator();
      }
    }
    _currentCvgInfo = _currentCvgInfosIter.next();
  }
}
