package com.ellelia.xtest.resource.api;

/**
 * Receives project lifecycle and resource change notifications registered through the workspace.
 */
public interface IResourceListener {

  /**
   * Notification listener for opened project.
   */
  public void projectOpened( IProject proj );

  /**
   * Notification listener for closed project.
   */
  public void projectClosed( IProject proj );

  /**
   * Notification listener for changed resources.
   */
  public void resourceChanged( IResource[] res,
                               ChangeType changeType );

  /**
   * Resource change type.
   */
  public enum ChangeType {
    /**
     * Kinds of change reported together with the affected resources in one notification.
     */
    Added,
    Deleted,
    Modified
  }
}
