package com.ellelia.xtest.common.resource;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.resource.api.BuildResult;
import com.ellelia.xtest.resource.api.IProject;
import com.ellelia.xtest.resource.api.IProjectContainer;
import com.ellelia.xtest.resource.api.IResource;
import com.ellelia.xtest.resource.api.IResourceContainer;
import com.ellelia.xtest.resource.api.IResourceListener;
import com.ellelia.xtest.resource.api.IWorkspace;
import com.ellelia.xtest.resource.api.ResourceException;
import com.ellelia.xtest.resource.api.markers.IMarkerManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/**
 * Single workspace which only can have one project.
 */
public class SourceWorkspace extends SourceFolder implements IWorkspace {

  private final SourceProject    _project;
  private final String           _workspaceId;

  /**
   * Constructs workspace with workspace id equal to the workspace path.
   * @see SourceWorkspace#SourceWorkspace(Path,String).
   */
  public SourceWorkspace( Path rootPath ) {
    // The path string doubles as the id, so two workspaces rooted at the same path share an id.
    this( rootPath, rootPath.toString() );
  }

  /**
   * Constructs workspace rooted under the path passed as the first argument.
   * @param workspaceId workspace id which can be different from its Path.
   */
  public SourceWorkspace( Path rootPath, String workspaceId ) {
    super( rootPath );
    // The project is rooted at the same path as the workspace, so every file under the root
    // belongs to this one project.
    _project = new SourceProject( rootPath, this );
    _workspaceId = workspaceId;
  }

  @Override
  public IProject[] getProjects() {
    // A new array is built on each call, so callers may modify it without affecting the workspace.
    return new IProject[]{ _project };
  }

  @Override
  public IResource[] getChildren() throws ResourceException {
    return getProjects();
  }

  @Override
  public IResourceContainer getParent() {
    // The workspace is the top of the resource tree; traversals that walk parents stop here.
    return null;
  }

  @Override
  public IProjectContainer[] getWorkspaceFolders() {
    return new IProjectContainer[]{};
  }

  @Override
  public String getWorkspaceId() {
    return _workspaceId;
  }

  @Override
  public IMarkerManager getMarkerManager() {
    return null;
  }

  @Override
  public boolean isOpen() {
    // Returns false instead of letting Files.exists throw on a null root.
    if( _rootPath == null ) {
      return false;
    }
    // All three checks must pass; a readable regular file at the root still counts as closed.
    return Files.exists( _rootPath ) && Files.isReadable( _rootPath ) && Files.isDirectory( _rootPath );
  }

  @Override
  public IProject[] getAllProjects() {
    return getProjects();
  }

  @Override
  public IProject getProjectForPath( String path ) {
    Path pathInProj = Paths.get( path );
    // Only the first segment of the path is matched against the project name, so "proj/src/A.java"
    // maps to a project named "proj". An empty path has zero segments and yields null.
    if( pathInProj.getNameCount() > 0 && _project.getName().equals( pathInProj.getName( 0 ).toString() ) ) {
      return _project;
    }
    return null;
  }

  /**
   * The files are read from the disk, so none is modified in memory.
   */
  @Override
  public List<IResource> getModifiedResources( List<IResource> resources, IProgressMonitor pm ) {
    return Collections.emptyList();
  }

  @Override
  public BuildResult buildProjects( List<IResource> projects, IProgressMonitor monitor ) {
    // build isn't supported
    return null;
  }

  @Override
  public void addResourceListener( IResourceListener listener ) {
    // do nothing
  }

  @Override
  public void removeResourceListener( IResourceListener listener ) {
    // do nothing
  }

  @Override
  public File getDefaultStateLocation() {
    return null;
  }

  @Override
  public File getStateLocation( String id ) {
    return null;
  }

  /**
   * @return the single project of this workspace
   */
  public SourceProject getSourceProject() {
    return _project;
  }

}
