package com.ellelia.xtest.language.api.models.nls;

import java.io.InputStream;

/**
 * Opens resources (model files) by name.
 */
public interface IResourceProvider {

  /**
   * Returns the stream of the resource, or null when there is no such resource.
   */
  InputStream getResourceAsStream( String sName );
}
