package com.ellelia.xtest.coverage.api;

/**
 * A coverable that is a project or a folder of a project.
 */
public interface IProjectMemberCoverable extends ICoverable {

  /**
   * Returns the name of the project.
   */
  public String getProjectName();

  /**
   * Returns the path of this coverable relative to the project.
   */
  public String getProjectRelativePath();

}
