package com.ellelia.xtest.resource.api;

/**
 * A folder resource.
 */
public interface IResourceContainer extends IResource {

  /**
   * Gets the child resources of this component or null if project is closed.
   * 
   * @return IResource[] the child resources of this component
   */
  IResource[] getChildren() throws ResourceException;

}
