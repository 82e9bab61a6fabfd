package com.ellelia.xtest.flowanalysis.common;

import java.io.File;
import java.io.IOException;

/**
 * File helpers used by flow analysis.
 */
public final class IOUtil {

  private IOUtil() {
    // nothing to do
  }

  /**
   * @return the canonical path, or the absolute path when the canonical one cannot be computed
   */
  public static String getCanonicalPath(File file) {
    try {
      return file.getCanonicalPath();
    } catch (IOException e) {
      // On failure the absolute path is returned instead, because it is built from the path text
      // alone and cannot fail this way.
      Logger.INSTANCE.debug(e);
      return file.getAbsolutePath();
    }
  }

  /**
   * Removes a file or a directory with all its content.
   * 
   * @return true if nothing is left at the given location
   */
  public static boolean recursivelyRemove(File file) {
    if ((file == null) || !file.exists()) {
      return true;
    }
    // listFiles returns null when the directory cannot be read; then only the delete below is
    // tried.
    File[] children = file.isDirectory() ? file.listFiles() : null;
    if (children != null) {
      for (File child : children) {
        // A child that cannot be removed is not reported here; it makes the delete of its parent
        // directory fail.
        recursivelyRemove(child);
      }
    }
    // Deleting a file that another process has already removed still counts as success.
    return file.delete() || !file.exists();
  }

  /**
   * @return true when the text is a non-blank path that the file system accepts (the file does
   *         not have to exist)
   */
  public static boolean isPathValid(String sPath) {
    if ((sPath == null) || sPath.trim().isEmpty()) {
      return false;
    }
    try {
      // This only parses the text and never touches the file system.
      java.nio.file.Paths.get(sPath);
      return true;
    } catch (java.nio.file.InvalidPathException e) {
      Logger.INSTANCE.debug(e);
      return false;
    }
  }
}
