package com.ellelia.xtest.common.vfs;

public final class FileMonitorUtil {
  private FileMonitorUtil() {}

  /**
   * Detects if VFS runtime is available in classpath.
   */
  public static boolean isVFSRuntimeAvailable() {
    try {
      Class.forName("org.apache.commons.vfs2.VFS"); //NON-NLS-1
      return true;
    }
    catch (ClassNotFoundException cnfe) {
      return false;
    }
  }
}
