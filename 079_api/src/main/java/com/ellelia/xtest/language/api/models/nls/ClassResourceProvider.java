package com.ellelia.xtest.language.api.models.nls;

import java.io.InputStream;

/**
 * Opens the resources of a class (relative names are resolved against its package).
 */
public class ClassResourceProvider implements IResourceProvider {

  private final Class<?> _class;

  public ClassResourceProvider( Class<?> clazz ) {
    _class = clazz;
  }

  @Override
  public InputStream getResourceAsStream( String sName ) {
    // Names starting with '/' are absolute on the class path. Others are resolved against the
    // class's package. A missing resource gives null.
    return _class.getResourceAsStream( sName );
  }
}
