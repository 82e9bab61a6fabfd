/*
 * Immutable pair of limits: the longest path and the most paths. The constructor is
 * package-private, so only this package, such as DepthConfigurationsManager, creates them.
 */
package com.ellelia.xtest.flowanalysis.configuration;

public final class AnalysisDepthConfiguration
{
  AnalysisDepthConfiguration( int nMaxPathLength, int nMaxPathsCount )
  {
    _maxPathLength = nMaxPathLength;
    _maxPathsCount = nMaxPathsCount;
  }

  public int getMaxPathLength()
  {
    return _maxPathLength;
  }

  public int getMaxPathsCount()
  {
    return _maxPathsCount;
  }

  private final int _maxPathLength;
  private final int _maxPathsCount;
}
