package com.ellelia.xtest.coverage.api;

import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.List;

/**
 * Gives the coverage metrics of the coverables of one coverage type of a session.
 */
public interface ICoverageMetricsProvider {

  /**
   * Returns the id of the coverage type.
   */
  public String getCvgTypeId();

  /**
   * Returns the structure of the coverables.
   */
  public ICoverableStructureHandler getCoverableStructureHandler();

  /**
   * Returns the metric of all coverables.
   */
  public CoverageMetric getTotalMetric();

  /**
   * Returns the metric of all coverables.
   * 
   * @param includeRuntime whether coverables known only at run time are included
   */
  public CoverageMetric getTotalMetric( boolean includeRuntime );

  /**
   * Returns whether there are coverables known only at run time.
   */
  public boolean hasRuntime();

  /**
   * Returns whether the coverable or its children are known only at run time.
   */
  public boolean hasRuntime( ICoverable coverable );

  /**
   * Returns the metric of a coverable.
   */
  public CoverageMetric getMetric( ICoverable coverable );

  /**
   * Returns the metric of a coverable counting only the coverage of the given test cases.
   */
  public CoverageMetric getMetric( ICoverable coverable, List<TestCaseIdentifier> testCaseIds );

  /**
   * Returns the metric of a coverable counting partly covered elements as covered.
   */
  public CoverageMetric getPartialMetric( ICoverable coverable );

}
