package com.ellelia.xtest.scontrol.tfs.api;

/**
 * Cached data of a workspace.
 */
public interface IWorkspaceInfo {

  /**
   * @return the URL of the server (collection) of the workspace
   */
  String getServerURI();
}
