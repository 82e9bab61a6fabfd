/*
 * Looks up resources through the held class's getResourceAsStream and getResource, so relative
 * paths resolve against that class's package.
 */
package com.ellelia.xtest.common.base.nls.loaders;

import java.io.InputStream;
import java.net.URL;

/**
 * <code>IResourceLoader</code> which uses class loader mechanism to provide access to all resources.
 */
public class ClassResourceLoader implements IntlResourceProvider.IResourceLoader {
  
  private final Class<?> _class;

  public ClassResourceLoader(Class<?> clazz) {
    _class = clazz;
  }

  public InputStream getResource(String path) {
    // A NullPointerException, for example from a null path, is logged as a warning and the method
    // returns null instead of throwing.
    try {
      return _class.getResourceAsStream(path);
    } catch (NullPointerException e){
      Logger.getLogger().warn("NPE while trying to get resource " + path, e);
    }
    return null;
  }

  public URL getUrl(String path) {
    try {
      return _class.getResource(path);
    } catch (NullPointerException e){
      Logger.getLogger().warn("NPE while trying to get resource url " + path, e);
    }
    return null;
  }
  
}
