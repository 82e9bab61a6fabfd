/*
 * Holds one execution result that ties a test artifact to its status and timing. The test id and
 * name are read from the artifact, so the artifact must not be null when they are requested.
 * Properties are always an empty set, and the analyzer name, version and types come from the base
 * class.
 */
package com.ellelia.xtest.selenic.dtp;

import com.ellelia.xtest.testcases.api.IExecutionResult;
import com.ellelia.xtest.testcases.api.ITestArtifact;
import com.ellelia.xtest.testcases.api.ITestCaseDetail;

import java.util.Collections;
import java.util.Set;

/**
 * Test execution result object for Selenic results
 */
public class SelenicTestResult extends AbstractSelenicAnalyzerInfo implements IExecutionResult {

  private final Status testStatus;
  private final ITestArtifact artifact;
  /**
   * Boxed Longs, so the caller may leave either time null.
   */
  private final Long startTime;
  private final Long executionTime;

  public SelenicTestResult(ITestArtifact artifact, Status testStatus, Long startTime, Long executionTime) {
    this.testStatus = testStatus;
    this.artifact = artifact;
    this.startTime = startTime;
    this.executionTime = executionTime;
  }

  @Override
  public String getAnalyzerId() {
    return null;
  }

  @Override
  public ITestCaseDetail[] getDetails() {
    return null;
  }

  @Override
  public Long getExecutionTime() {
    return executionTime;
  }

  @Override
  public Set<String> getProperties() {
    return Collections.emptySet();
  }

  @Override
  public Long getStartTime() {
    return startTime;
  }

  @Override
  public Status getStatus() {
    return testStatus;
  }

  @Override
  public ITestArtifact getTest() {
    return artifact;
  }

  @Override
  public String getTestCaseId() {
    // Read from the artifact at each call rather than copied at construction, so changes to the
    // artifact show here.
    return artifact.getId();
  }

  @Override
  public String getTestCaseName() {
    return artifact.getName();
  }
}
