package com.ellelia.xtest.coverage;

import com.ellelia.xtest.coverage.api.results.CoverageDynamicData;

import java.util.AbstractList;
import java.util.Collection;
import java.util.RandomAccess;

/**
 * Read-only, ordered collection of the dynamic data (covered elements) of one test case. Instances
 * are shared through {@link CoverageDynamicDataCache}, so they are never modified.
 */
public final class CvgDynamicDataCollection extends AbstractList<CoverageDynamicData> implements RandomAccess {

  private final CoverageDynamicData[] _aData;

  /**
   * Copies the elements into an array, so later changes to the source collection never show here.
   */
  public CvgDynamicDataCollection( Collection<CoverageDynamicData> data ) {
    _aData = data.toArray( new CoverageDynamicData[data.size()] );
  }

  @Override
  public CoverageDynamicData get( int index ) {
    // An out-of-range index throws ArrayIndexOutOfBoundsException.
    return _aData[index];
  }

  @Override
  public int size() {
    return _aData.length;
  }

}
