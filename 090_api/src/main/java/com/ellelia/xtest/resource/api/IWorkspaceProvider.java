package com.ellelia.xtest.resource.api;

import com.ellelia.xtest.services.api.IParasoftService;

/**
 * This service provides an interface to the workspace.
 */
public interface IWorkspaceProvider extends IParasoftService {

  /**
   * Gets the parasoft workspace.
   * 
   * @return workspace
   */
  public IWorkspace getWorkspace();

  /**
   * Add an <code>IWorkspaceListener</code>.
   */
  public void addWorkspaceListener( IWorkspaceListener l );

  /**
   * Remove an <code>IWorkspaceListener</code>.
   */
  public void removeWorkspaceListener( IWorkspaceListener l );
}
