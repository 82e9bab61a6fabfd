/*
 * Declares getters for analysis limits, timeouts and reporting switches, with no setters, so
 * callers only read these settings; IFAProperties extends it with property-name constants.
 */
package com.ellelia.xtest.flowanalysis.api.preferences;

public interface IFAPreferences {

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
