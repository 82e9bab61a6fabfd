/*
 * Holder that pairs a test suite source unit with its runner source unit; createTestSuites returns
 * it and deleteTestSuite takes it.
 */
package com.ellelia.xtest.testassist.api.cbtest;

import com.ellelia.xtest.testassist.api.model.IModelSourceUnit;

public class TestSuiteData {
  private IModelSourceUnit _testSuiteClass;
  private IModelSourceUnit _testRunnerClass;

  public TestSuiteData(IModelSourceUnit testSuiteClass, IModelSourceUnit testRunnerClass) {
    _testSuiteClass = testSuiteClass;
    _testRunnerClass = testRunnerClass;
  }

  public IModelSourceUnit getTestSuiteClass() {
    return _testSuiteClass;
  }

  public IModelSourceUnit getTestRunnerClass() {
    return _testRunnerClass;
  }
}
