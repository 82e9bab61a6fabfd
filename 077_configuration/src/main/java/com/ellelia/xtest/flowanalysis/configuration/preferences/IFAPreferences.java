/*
 * Read-only view of analysis settings. DepthConfigurationsManager.getCurrent uses only
 * getDepthOfAnalysis, as an index into five presets, so only 0 through 4 yield a configuration.
 */
package com.ellelia.xtest.flowanalysis.configuration.preferences;

public interface IFAPreferences
{
  int getDepthOfAnalysis();

  int getHotSpotTimeoutTimeValue();

  int getHotSpotTimeoutTicksValue();
  
  int getHotSpotTimeoutValidationPart();

  long getMemoryConsumptionThreshold();

  int getMaxPathLength();

  int getMaxPathsCount();

  boolean isAssemblyCodeReportingDisabled();

  boolean isCauselessReportingDisabled();

  boolean reportOneViolationPerPoint();

  String getHotSpotTimeoutStrategy();

  boolean isShowInfeasiblePaths();

  boolean isRulesMergeEnabled();
}
