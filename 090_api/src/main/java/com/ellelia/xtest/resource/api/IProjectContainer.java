package com.ellelia.xtest.resource.api;

/**
 * A collection of project resources (i.e, IProject).
 */
public interface IProjectContainer extends IResourceContainer {

  /**
   * Returns the projects held directly by this container; the workspace variant adds all projects
   * separately.
   */
  IProject[] getProjects();

  /**
   * Get workspace folders.
   * <p>
   * The folders may be <code>null</code> if there is no folder within a workspace.
   * 
   * @return {@link IProjectContainer} array.
   */
  IProjectContainer[] getWorkspaceFolders();

}
