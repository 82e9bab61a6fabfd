package com.ellelia.xtest.common.base.nls.loaders;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Gives the localized variants of a resource bundle, from the most to the least specific one,
 * through a list of resource loaders.
 */
public class IntlResourceProvider {

  /**
   * Access to resources by their path.
   */
  public interface IResourceLoader {

    /**
     * @return the stream of the resource or <code>null</code> if there is no such resource
     */
    InputStream getResource(String name) throws IOException;

    /**
     * @return the URL of the resource or <code>null</code> if there is no such resource
     */
    URL getUrl(String name) throws IOException;
  }

  private final String[] _suffixes;
  private final IResourceLoader[] _loaders;

  public IntlResourceProvider(String[] suffixes, IResourceLoader... loaders) {
    _suffixes = suffixes;
    _loaders = loaders;
  }

  /**
   * Resources found on the classpath of the given class.
   */
  public static IntlResourceProvider forClasspathResources(String[] suffixes, Class<?> clazz) {
    return new IntlResourceProvider(suffixes, new ClassResourceLoader(clazz));
  }

  /**
   * Resources found below the given root folder first, then on the classpath of the given class.
   */
  public static IntlResourceProvider forFilesystemResources(String[] suffixes, File resourcesRootDir, Class<?> clazz) {
    return new IntlResourceProvider(suffixes, new FileResourceLoader(resourcesRootDir), new ClassResourceLoader(clazz));
  }

  /**
   * Opens every variant of the bundle that exists, most specific first. The caller closes the
   * streams.
   * @param sBundleName bundle base name, e.g. <code>a.b.res.messages</code>
   */
  public List<InputStream> getResources(String sBundleName) {
    String sPath = toPath(sBundleName);
    List<InputStream> result = new ArrayList<InputStream>();
    // Suffixes form the outer loop, so the found variants come out in suffix order. For each
    // suffix only the first loader that has it counts.
    for (String sSuffix : _suffixes) {
      for (IResourceLoader loader : _loaders) {
        try {
          InputStream is = loader.getResource(sPath + sSuffix);
          if (is != null) {
            result.add(is);
            // Later loaders are skipped for this suffix, so in forFilesystemResources a file below
            // the root hides the classpath copy.
            break;
          }
        } catch (IOException e) {
          // A failing loader is logged and the next one is tried; the failure never ends the
          // lookup.
          Logger.getLogger().warn("Cannot open resource " + sPath + sSuffix, e);
        }
      }
    }
    return result;
  }

  /**
   * Gives the URL of the first variant of the resource that exists.
   * @param sPath resource path without locale suffix, e.g. <code>/a/b/img/x</code>
   * @param asSuffixes suffixes to try, most specific first
   */
  public URL getUrl(String sPath, String[] asSuffixes) {
    // Suffix order wins over loader order: a more specific variant in a later loader beats a less
    // specific one in the first loader.
    for (String sSuffix : asSuffixes) {
      for (IResourceLoader loader : _loaders) {
        try {
          URL url = loader.getUrl(sPath + sSuffix);
          if (url != null) {
            return url;
          }
        } catch (IOException e) {
          Logger.getLogger().warn("Cannot locate resource " + sPath + sSuffix, e);
        }
      }
    }
    // Also reached with an empty suffix array.
    return null;
  }

  /**
   * a.b.res.messages gives /a/b/res/messages; a name given as a path (/a/b/res/messages) is kept.
   */
  private static String toPath(String sBundleName) {
    // Any slash marks a path. Only a missing leading slash is added and dots are kept, so a/b.x
    // gives /a/b.x.
    if (sBundleName.indexOf('/') >= 0) {
      return sBundleName.startsWith("/") ? sBundleName : '/' + sBundleName;
    }
    return '/' + sBundleName.replace('.', '/');
  }
}
