package com.ellelia.xtest.resource.api;

/**
 * This listener gives notifications when a workspace is opened or closed.
 */
public interface IWorkspaceListener {

  /**
   * Notification listener for opened workspace.
   */
  public void workspaceOpened( IWorkspace ws );

  /**
   * Notification listener for closed workspace.
   */
  public void workspaceClosed( IWorkspace ws );
}
