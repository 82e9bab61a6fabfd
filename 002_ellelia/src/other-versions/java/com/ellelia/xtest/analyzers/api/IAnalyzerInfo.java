package com.ellelia.xtest.analyzers.api;

import com.ellelia.xtest.results.api.IResult;

/**
 * Provides information about a testing tool, e.g., analysis types, tool
 * version number, and user-visible name.
 */
public interface IAnalyzerInfo extends IResult {

  /**
   * Identifies the testing tool that runs static analysis.  This is to be reported as an analysis
   * type in test configurations.
   */
  public static final String STATIC_ANALYSIS_TYPE = "static";

  /**
   * Identifies the testing tool that runs tests.
   * This is to be reported as an analysis type in test configurations.
   */
  public static final String EXECUTION_ANALYSIS_TYPE = "execution";

  /** Identifies a pre-analysis tool.  This is to be reported as an analysis type in test configurations. */
  public static final String PRE_ANALYSIS_TYPE = "pre-analysis";

  /**
   * Returns the name of the analysis tool. A few examples:<BR>
   *    <code>Jtest</code><BR>
   *    <code>C++Test</code><BR>
   */
  public String getName();

  /**
   * Returns the short name of the analysis tool.
   * Example:  for the tool <code>C++Test</code>, the short name would be
   * <code>C++</code>.
   */
  public String getShortName();

  /**
   * Gets the ID of the analysis tool. A few examples:<BR>
   *    <code>jtest</code><BR>
   *    <code>cpptest</code><BR>
   */
  public String getId();

  /**
   * Returns the version of the analysis tool.
   */
  public String getVersion();

  /**
   * Returns the testing types handled by this testing tool.
   */
  public String[] getAnalysisTypes();

}
