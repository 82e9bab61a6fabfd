package com.ellelia.xtest.analyzers.api;

import com.ellelia.xtest.results.api.IResult;

/**
 * The result indicates how long a specific analyzer has analyzed a given testable input.
 */
public interface IAnalyzerStatisticsResult extends IResult
{
  /** @return analyzer identifier */
  public String getId();

  /** @return analyzer working time period */
  public long getTime();

  /**
   * Returns an analysis type.
   */
  public String getAnalysisType();
}
