/*
 * Provides one shared workspace that holds nothing. Every query returns an empty array, an empty
 * list, false, null or a fixed name, and listener registration does nothing. Code that receives it
 * can loop over its projects and children without null checks, but it must still handle null from
 * the path, file, URI, marker, state-location, parent, project and build lookups.
 */
package com.ellelia.xtest.resource.api;

import com.ellelia.xtest.resource.api.markers.IMarkerManager;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.List;

public final class EmptyWorkspace implements IWorkspace
{
  /**
   * Created once when the class loads. The private constructor keeps this the only instance, so an
   * identity check against getInstance() tells the empty workspace apart from others.
   */
  private static final IWorkspace _INSTANCE = new EmptyWorkspace();
  
  
  public static IWorkspace getInstance()
  {
    return _INSTANCE;
  }


  private EmptyWorkspace()
  {}


  /**
   * Delegates to getProjects, so it also yields a new zero-length array.
   */
  @Override
  public IProject[] getAllProjects()
  { return getProjects(); }

  /** Return Null */
  @Override
  public IProject getProjectForPath( String sProjectName )
  { return null; }

  /**
   * A new zero-length array is returned on each call instead of null, so loops over the result run
   * zero times.
   */
  @Override
  public IProject[] getProjects()
  { return new IProject[0]; }

  @Override
  public IProjectContainer[] getWorkspaceFolders()
  { return new IProjectContainer[0]; }

  @Override
  public IResource[] getChildren() throws ResourceException
  { return new IResource[0]; }

  /**
   * Fixed placeholder name; getWorkspaceId reuses it, so both report "N/A".
   */
  @Override
  public String getName()
  { return "N/A"; }

  /** Return Null */
  @Override
  public IResourceContainer getParent()
  { return null; }

  /** Return Null*/
  @Override
  public IProject getProject()
  { return null; }

  @Override
  public boolean exists()
  { return false; }

  /** @return null */
  @Override
  public IPath getPath()
  { return null; }

  /** @return null */
  @Override
  public File getFile()
  { return null; }

  /** @return null */
  @Override
  public URI getURI()
  { return null; }

  /** @return null */
  @Override
  public IMarkerManager getMarkerManager()
  { return null; }

  /** @return false */
  @Override
  public boolean isOpen()
  { return false; }


  /** @see com.ellelia.xtest.resource.api.IWorkspace#addResourceListener(com.ellelia.xtest.resource.api.IResourceListener) */
  @Override
  public void addResourceListener( IResourceListener listener )
  {}


  /** @see com.ellelia.xtest.resource.api.IWorkspace#removeResourceListener(com.ellelia.xtest.resource.api.IResourceListener) */
  @Override
  public void removeResourceListener( IResourceListener listener )
  {}


  /** @return null */
  @Override
  public File getDefaultStateLocation()
  { return null; }

  /** @return null */
  @Override
  public File getStateLocation( String sFolderName )
  { return null; }

  /** Nothing is modified in an empty workspace. */
  @Override
  public List<IResource> getModifiedResources( List<IResource> resources, IProgressMonitor pm )
  { return Collections.emptyList(); }

  /**
   * The id is the fixed name, so every caller gets "N/A".
   */
  @Override
  public String getWorkspaceId()
  { return getName(); }

  /** @return null, an empty workspace cannot build */
  @Override
  public BuildResult buildProjects( List<IResource> projects, IProgressMonitor monitor )
  { return null; }

}
