package com.ellelia.xtest.coverage.internal.storage;

import java.io.File;

/**
 * Interface represents file system based storage.
 *
 */
public interface IFileSystemBasedStorage extends ICoverageStorage{

  /**
   * @return storage directory
   */
  public File getStorageDir();

}
