package com.ellelia.xtest.resource.api;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.resource.api.markers.IMarkerManager;

import java.io.File;
import java.util.List;

/**
 * A workspace resource.
 */
public interface IWorkspace extends IProjectContainer {

  /**
   * Returns a reference to the marker manager for this workspace.
   * 
   * @return The marker manager for this workspace.
   */
  IMarkerManager getMarkerManager();

  /**
   * Returns whether this workspace is open
   * 
   * @return whether this workspace is open
   */
  boolean isOpen();

  /**
   * Gets the projects.
   * 
   * @return IProject[] the array of projects
   */
  IProject[] getAllProjects();

  /**
   * Gets the project associated with the resource path.
   * 
   * @return IProject The project for the resource path or null
   */
  IProject getProjectForPath( String sPathName );

  /**
   * Add an <code>IResourceListener</code>.
   */
  void addResourceListener( IResourceListener listener );

  /**
   * Remove an <code>IResourceListener</code>.
   */
  void removeResourceListener( IResourceListener listener );

  /**
   * Gets the default folder used for storing workspace related data.
   * 
   * @return The default folder used for storing workspace related data.
   */
  File getDefaultStateLocation();

  /**
   * Gets the folder used for storing workspace related data for a given folder name.
   * 
   * @return The folder used for storing workspace related data.
   */
  File getStateLocation( String sFolderName );

  /**
   * Method to get the modified resources among the given ones.
   * @param resources the resources to check
   * @param pm
   * @return List of modified resources.
   */
  List<IResource> getModifiedResources( List<IResource> resources,
                                        IProgressMonitor pm );

  /**
   * @return the id of the workspace
   */
  String getWorkspaceId();

  /**
   * Builds the given projects.
   * @return the result of the build, <code>null</code> if the workspace cannot build
   */
  BuildResult buildProjects( List<IResource> projects, IProgressMonitor monitor );
}
