/*
 * Exposes one path context storage instance through a single accessor.
 */
package com.ellelia.xtest.common.path;

public interface IPathContextStorageExtension {

  public IPathContextStorage getPathContextStorage();

}
