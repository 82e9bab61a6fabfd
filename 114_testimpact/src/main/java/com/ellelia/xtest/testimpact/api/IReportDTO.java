/*
 * Report side of an analysis: the resources found, split into tests and suites, plus the test
 * project trees.
 */
package com.ellelia.xtest.testimpact.api;

import java.util.List;

public interface IReportDTO {

  public <T extends IResourceData> List<T> getExistingResources();
  
  public <T extends IResourceData> List<T> getExistingTestResources();
  
  public <T extends IResourceData> List<T> getExistingSuiteResources();

  public List<ITestProjectInfo> getTestData();
}
