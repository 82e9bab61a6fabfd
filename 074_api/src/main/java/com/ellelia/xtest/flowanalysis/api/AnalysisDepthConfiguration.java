/*
 * Immutable pair of path limits, maximum path length and maximum paths count; the package-private
 * constructor keeps creation inside this package, as in DepthConfigurationsManager's fixed table.
 */
package com.ellelia.xtest.flowanalysis.api;

public final class AnalysisDepthConfiguration 
{  
  private final int _maxPathLength;
  private final int _maxPathsCount;
  
  AnalysisDepthConfiguration( int maxPathLength, int maxPathsCount)
  {
    _maxPathLength = maxPathLength;
    _maxPathsCount = maxPathsCount;
  }
  
  public int getMaxPathLength()
  {
    return _maxPathLength;
  }
  
  public int getMaxPathsCount()
  {
    return _maxPathsCount;
  }
  
  
}
