package com.ellelia.xtest.resource.api;

/**
 * A parasoft project resource.
 */
public interface IProject extends IResourceContainer {

  /**
   * Returns the project id for this project. This project id uniquely identifies the project within
   * the workspace.
   * 
   * @return the project id for this project
   */
  String getProjectId();

  /**
   * Returns whether this project is open.
   * 
   * @return whether this project is open
   */
  boolean isOpen();
}
