/*
 * Looks up named resources through a wrapped class, as an open stream or a URL; a null-pointer
 * failure during lookup is logged as a warning and yields null, the same result as a missing
 * resource.
 */
package com.ellelia.xtest.common.base.nls.loaders;

import java.io.InputStream;
import java.net.URL;

/**
 * {@link IntlResourceProvider.IResourceLoader} which can be used to load resources 
 * using given {@link Class}'s class-loader. 
 */
public class ClassResourceLoader implements IntlResourceProvider.IResourceLoader {
  
  private final Class<?> _class;

  public ClassResourceLoader(Class<?> clazz) {
    _class = clazz;
  }
  
  public InputStream getResource(String name) {
    try {
      // Names without a leading slash resolve relative to the wrapped class's package.
      return _class.getResourceAsStream(name);
    } catch (NullPointerException e) {
      Logger.getLogger().warn("NPE while trying to get resource " + name, e); //$NON-NLS-1$
    }
    return null;
  }
  
  public URL getUrl(String name) {
    try {
      return _class.getResource(name);
    } catch (NullPointerException e) {
      Logger.getLogger().warn("NPE while trying to get resource url " + name, e); //$NON-NLS-1$
    }
    return null;
  }
}
