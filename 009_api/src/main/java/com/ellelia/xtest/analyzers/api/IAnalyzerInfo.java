package com.ellelia.xtest.analyzers.api;

import com.ellelia.xtest.results.api.IResult;

/**
 * Provides information about the Parasoft Test analyzer.
 */
public interface IAnalyzerInfo extends IResult
{
  /** Analysis type - static. */
  public static final String STATIC_ANALYSIS_TYPE         = "static";
  /** Analysis type - execution. */
  public static final String EXECUTION_ANALYSIS_TYPE      = "execution";
  /** Analysis type - pre-analysis. */
  public static final String PRE_ANALYSIS_TYPE            = "pre-analysis";
  /** Scope analyzer id. */
  public static final String SCOPE_ANALYZER_ID            = "com.ellelia.xtest.scope.analyzer";

  /**
   * Returns an analyzer name.
   */
  public String getName();

  /**
   * Returns a short analyzer name.<p>
   * Meant to be displayed in the limited space area (e.g. tree view).
   */
  public String getShortName();

  /**
   * Returns an analyzer identifier.
   */
  public String getId();

  /**
   * Returns an analyzer version.
   */
  public String getVersion();

  /**
   * Returns an analysis types.
   */
  public String[] getAnalysisTypes();
}
