package com.ellelia.xtest.common.path;

/**
 * Factory that acts as a clearing house for IPathContextStorage instances.
 * {@link IPathContext} instances can retrieve the appropriate storage instance
 * based on the return value of {@link IPathContext#getStorageId()}.
 * 
 */
public interface IPathContextManager {

  /**
   * Retrieve the context storage instance that can support the instantiation of IPathContext
   * instances and persisting an opaque path within client persistence mechanisms.
   * @param sStorageId An identifier that indicates which storage to use.
   * @return PathContextStorage instance supporting the received identifier, or null
   * if no instance can be obtained.
   */
  public IPathContextStorage getPathStorage( String sStorageId );

}
