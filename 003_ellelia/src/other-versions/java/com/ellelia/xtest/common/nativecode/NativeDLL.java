package com.ellelia.xtest.common.nativecode;

import com.ellelia.xtest.common.USystem;

import java.io.File;

/**
 * Helper class for the native code. Includes methods to load the native DLL.
 * <p>
 * Can configure the loaded dll by setting the system property "xtest.os.libs.dir".
 */
public final class NativeDLL {

  private static final String XTEST_LIBRARY_NAME = "xtest";
  public static final String XTEST_OS_LIBS_DIR_PROPERTY_NAME = "xtest.os.libs.dir";
  private static boolean _bInitialized = false;

  private NativeDLL() {
    // empty
  }

  /**
   * Loads "xtest.dll" from the path provided in the system property "XTEST_OS_LIBS_DIR_PROPERTY_NAME".
   * If system property not set, loads from the default location, as specified in java.library.path property.
   * <p>
   * This method doesn't throw any exceptions, it just logs them and returns <code>false</code> if anything goes wrong.
   *
   * @return <code>true</code> if xtest.dll has been loaded successfully
   *         or <code>false</code> if an error occurs.
   */
  public static boolean loadLibrary() {
    return loadLibrary(null);
  }

  /**
   * Loads "xtest.dll" from a specified path. If specified path is null loads from the path provided in the system
   * property "XTEST_OS_LIBS_DIR_PROPERTY_NAME".
   *
   * @return <code>true</code> if xtest.dll has been loaded successfully
   *         or <code>false</code> if an error occurs.
   */
  public static boolean loadLibrary(String sPath) {
    // Once a load has succeeded every later call returns true at once, whatever path it is given,
    // so the first successful load fixes the library for the JVM lifetime.
    if (_bInitialized) {
      return true;
    }
    try {
      if (sPath != null) {
        Logger.getLogger().debug("Provided native libraries path: " + sPath);
      } else {
        String sOsLibsDir = System.getProperty(XTEST_OS_LIBS_DIR_PROPERTY_NAME);
        if (sOsLibsDir != null) {
          sPath = sOsLibsDir;
          Logger.getLogger().debug(
            "Configured native libraries path by property \"" + XTEST_OS_LIBS_DIR_PROPERTY_NAME + "\": " + sPath);
        }
      }
      // System.load needs an absolute file name, so the directory must end with a separator before
      // the mapped name is appended; the path is taken as given and never checked for existence.
      if ((sPath != null) && !sPath.endsWith(File.separator)) {
        sPath += File.separatorChar;
      }

      // load the DLL
      if (sPath != null) {
        Logger.getLogger().debug("Loading Xtest native library from: " + sPath + "...");
        // mapLibraryName adds the platform prefix and suffix, e.g. "xtest.dll" on Windows or
        // "libxtest.so" on Linux.
        System.load(sPath + System.mapLibraryName(XTEST_LIBRARY_NAME));
      } else {
        Logger.getLogger().debug("Loading Xtest native library...");
        System.loadLibrary(XTEST_LIBRARY_NAME);
      }

      // Set only after a load returns normally, so a failed attempt leaves the flag clear and the
      // next call retries.
      _bInitialized = true;
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable thr) {
      Logger.getLogger().error(thr);
    }
    return _bInitialized;
  }

  /**
   * Returns OS and architecture dependent library directory for a specific platform.
   *
   * @return OS and architecture dependent library directory for a specific platform
   */
  public static String getOSArchLibraryDir() {
    String sOsName = USystem.getPlatformOSName();
    String sOsArch = USystem.getPlatformArch();
    // For example an OS name "win32" and arch "x86_64" give "win32\x86_64" on Windows; nothing
    // here checks that the directory exists.
    return sOsName + File.separatorChar + sOsArch;
  }

}
