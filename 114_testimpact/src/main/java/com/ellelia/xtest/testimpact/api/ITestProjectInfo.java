/*
 * Top of a test tree: a project listing its child artifacts.
 */
package com.ellelia.xtest.testimpact.api;

import java.util.List;

public interface ITestProjectInfo extends IDataInfo {

  public List<ITestArtifactInfo> getChildren();
}
