package com.ellelia.xtest.flowanalysis.rules.util;

/**
 * Interface that allows to configure parallel analysis (parallel graph
 * building, and analysis).
 */
public interface IParallelAnalysisConfiguration {
  /**
   * Indicates wheter parallel graph building is enabled.
   */
  public boolean isParallelGraphBuildingEnabled();

  /**
   * Indicates wheter parallel analysis is enabled.
   */
  public boolean isParallelAnalysisEnabled();
}
