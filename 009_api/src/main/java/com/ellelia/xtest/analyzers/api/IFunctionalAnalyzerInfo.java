package com.ellelia.xtest.analyzers.api;

/**
 * Provides information for the Functional analyzer
 */
public interface IFunctionalAnalyzerInfo extends IExecutionAnalyzerInfo
{
  /**
   * Returns true if the analyzer is a functional one.
   */
  public boolean isFunctional();

  /**
   * Returns true if analyzer results contain information about change impact analysis
   */
  public boolean isChangeImpact();
}
