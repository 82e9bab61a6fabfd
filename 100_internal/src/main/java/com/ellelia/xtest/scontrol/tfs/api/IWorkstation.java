package com.ellelia.xtest.scontrol.tfs.api;

/**
 * The local workstation and its cache of workspaces.
 */
public interface IWorkstation {

  /**
   * @return the workspace that maps the given local path, or <code>null</code>
   */
  IWorkspaceInfo getLocalWorkspaceInfo( String sLocalPath );

  /**
   * Refreshes the cache of the workspaces of the given collection.
   */
  void updateWorkspaceInfoCache( ITeamProjectCollection collection );
}
