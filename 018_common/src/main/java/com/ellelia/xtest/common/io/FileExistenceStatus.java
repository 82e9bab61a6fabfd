package com.ellelia.xtest.common.io;

/**
 *  Status of the file existence on the file system.
 */
public enum FileExistenceStatus
{
  /** The file was not found on the file system */
  NOT_EXISTS,
  /**
   * The file exists on the file system, its name in its canonical path is equal (as string) to the provided file name
   */
  EXISTS_EQUAL_CASE,
  /**
   * The file exists on the file system, its name in its canonical path and the provided one differ between each other
   * as string. In some file systems this may not be an issue as the names is case insensitive e.g. Windows/NTFS.
   */
  EXISTS_CASE_INCOMPATIBLE
}
