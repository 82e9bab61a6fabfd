package com.ellelia.xtest.flowanalysis.common.nls;

import com.ellelia.xtest.common.base.nls.MessageResourceBundle;
import com.ellelia.xtest.flowanalysis.common.dev.UTLoggerWrapper;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Properties;

/**
 * Utility class used to load external NLS messages file.
 * User must provide it's own resources root directory implementation or use default one.
 * It assumes messages file is located in main path /res/messages for parent package for the class
 * used to load messages.
 *
 */
public class ExternalNLS {
  /**
   * Set once for the process; later setters only warn. It is not synchronised.
   */
  private static IResourcesPathsResolver _resourcesPath;

  /**
   * Function used set external messages
   * @param clazz NLS.class to initialize messages for.
   */
  public static void initExternalMessages(Class<?> clazz)
  {
    // The jar path and package name are passed on, but the three-argument overload ignores the
    // path.
    String jarPath = clazz.getProtectionDomain().getCodeSource().getLocation().getPath();
    String packageName = clazz.getPackage().getName();

    initExternalMessages(clazz, jarPath, packageName);
  }

  /**
   * Loads the bundle {@code <packageName>.res.messages} for the given class.
   * @param clazz NLS.class to initialize messages for.
   * @param sResourcesMainDirectoryPath not used
   * @param packageName package containing the res/messages bundle
   */
  public static void initExternalMessages(Class<?> clazz, String sResourcesMainDirectoryPath, String packageName)
  {
    // Example: the package "a.b" gives the bundle "a.b.res.messages".
    String sBundleName = packageName + ".res.messages";

    File resDir = getRootResourcesPath(clazz, sBundleName);
    MessageResourceBundle.load(sBundleName, clazz, resDir);
  }

  /**
   * Loads messages from a given file for a resource referenced by a passed class.
   *
   * @param sBundleName name of the bundle for which resources shall be loaded
   * @param resClass class the resources are loaded for
   * @param originClass properties passed to the bundle loader
   */
  public static void load( String sBundleName, Class<?> resClass, Properties originClass )
  {
    File resDir = getRootResourcesPath(resClass, sBundleName);
    MessageResourceBundle.load(sBundleName, resClass, resDir, originClass);
  }

  /**
   * Function will return the directory's path, where the messages should be initialized from.
   * @param clazz NLS.class to initialize messages for.
   * @param bundleName bundle name where the messages properties is located.
   * @return File representing the path of containing directory.
   */
  private static File getRootResourcesPath(Class<?> clazz, String bundleName) {
    // Stays as the empty path if the code-source URI cannot be parsed.
    File resDir = new File("");
    String resDirPath = getPathResolver().getRootDirectory(clazz, bundleName);
    // A null or empty configured directory falls back to a "res" folder beside the class's jar or
    // classes directory.
    if ((resDirPath != null) && !resDirPath.isEmpty()) {
      resDir = new File(resDirPath);
    } else {
      try {
        File jarPath = new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Uses the parent of the code location, so for ".../lib/x.jar" it gives ".../lib/res".
        resDir = new File((jarPath).getParent(), "res");
      } catch (URISyntaxException e) {
        Logger.INSTANCE.error("Could not initialize root resources path", e);
      }
    }
    return resDir;
  }

  /**
   * Used to set a path which user can provide via a simple string.
   * Can be null or empty. In that case the res directory next to the class's code source is used.
   * @param dirPath path for resources directory
   */
  public static void setResourcesMainDirectory(String dirPath)
  {
    // First caller wins; later calls are ignored with a warning rather than replacing the
    // resolver.
    if (_resourcesPath != null) {
      UTLoggerWrapper.warn(Logger.INSTANCE, "Resources main directory is already initialized.");
      return;
    }
    _resourcesPath = new IResourcesPathsResolver() {
      @Override
      public String getRootDirectory(Class<?> clazz, String bundleName)
      {
        // Returns the same path for every class and bundle; a null or empty path selects the
        // jar-relative default.
        return dirPath;
      }
    };
  }
  
  private static IResourcesPathsResolver getPathResolver() {
    // Lazily installs an empty-path resolver, which locks in the default. A later
    // setResourcesMainDirectory call will then be ignored.
    if (_resourcesPath == null) {
      Logger.INSTANCE.warn("External resources root directory was not set, using default settings");
      setResourcesMainDirectory("");
    }
    return _resourcesPath;
  }

  /**
   * Sets root main directory as resource directory.
   *
   * @param resolver resources resolver representing the path for resources.
   */
  public static void setResourcesMainDirectory(IResourcesPathsResolver resolver) {
    // Same first-wins rule as the String overload; a null resolver passed here leaves the field
    // unset.
    if (_resourcesPath != null) {
      Logger.INSTANCE.warn("Resources main directory is already initialized.");
    } else {
      _resourcesPath = resolver;
    }
  }
}
