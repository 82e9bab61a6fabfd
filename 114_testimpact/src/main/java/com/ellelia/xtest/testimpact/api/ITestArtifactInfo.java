/*
 * Test tree node with its project, parent suite and backing resource.
 */
package com.ellelia.xtest.testimpact.api;

public interface ITestArtifactInfo extends IDataInfo {  

  public ITestProjectInfo getProject();
  
  public ITestSuiteInfo getParentSuite();

  public IResourceData getResource();
}
