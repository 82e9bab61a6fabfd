package com.ellelia.xtest.resource.api;

import com.ellelia.xtest.common.api.ITestableInput;

import java.io.File;
import java.net.URI;

/**
 * A platform agnostic representation of an abstract project resource. It defines the operations
 * available on physical resources, projects, and folders.
 */
public interface IResource extends ITestableInput {

  /**
   * Returns a handle to the parent resource of this resource.
   * 
   * @return the resource parent, or <code>null</code> if this resource has not parent
   */
  IResourceContainer getParent();

  /**
   * Returns a handle to the project associated with this resource.
   * 
   * @return the resource project, or <code>null</code> if this resource has not project
   */
  IProject getProject();

  /**
   * Tests if this resource exists.
   * 
   * @return <codeph><i>true</i></codeph> if the resource exists in the workspace, and
   * <codeph><i>false</i></codeph> if not
   */
  boolean exists();

  /**
   * Returns the path of this resource relative to the workspace.
   * 
   * @return the path of this resource, or <code>null</code> if the resource is detached
   *         (disconnected) type.
   */
  IPath getPath();

  /**
   * Returns the file where this resource is located on the local file system, if and only if this
   * resource wraps a file.
   * 
   * @return The java file if this resource wraps a file or null
   */
  File getFile();

  /**
   * Returns the URI where this resource is located, if and only if this resource wraps either
   * a file or project.
   * 
   * @return The URI associated with this resource or null
   */
  URI getURI();
}
