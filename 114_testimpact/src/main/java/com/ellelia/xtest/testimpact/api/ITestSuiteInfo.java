/*
 * Test artifact grouping further child artifacts, both suites and tests.
 */
package com.ellelia.xtest.testimpact.api;

import java.util.List;

public interface ITestSuiteInfo extends ITestArtifactInfo {

  public List<ITestArtifactInfo> getChildren();

}
