/*
 * Test artifact that also reports failed and incomplete status.
 */
package com.ellelia.xtest.testimpact.api;

public interface ITestInfo extends ITestArtifactInfo {
  
  public boolean isFail();
  
  public boolean isIncomplete();
  
}
