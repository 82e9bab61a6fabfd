package com.ellelia.xtest.testimpact.api;

import java.util.List;
import java.util.Set;

public interface IModifiedDTO {

  /**
   * Resources whose coverage changed between baseline and target.
   */
  public <T extends IResourceData> List<T> getModifiedResources();
  
  /**
   * DTOs origin from report or test status.
   * 
   * @return test cases from report
   */
  public <T extends IResourceData> List<T> getModifiedTestResources();
  
  /**
   * DTOs origin from report or test status.
   * 
   * @return test suites from report
   */
  public <T extends IResourceData> List<T> getModifiedSuiteResources();
  
  /**
   * Names of tests related to the modified resources.
   */
  public Set<String> getModifiedRelatedTests();

  public <T extends IResourceData> List<T> getAffectedTestResources();
}
