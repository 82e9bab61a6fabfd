/*
 * Resolves resource names as files under a root directory and returns an open stream or a file
 * URL, or null when the path is not a regular file.
 */
package com.ellelia.xtest.common.base.nls.loaders;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * {@link IntlResourceProvider.IResourceLoader} to load messages from external file.
 */

public class FileResourceLoader implements IntlResourceProvider.IResourceLoader {

  private final File _resourcesRootDir;

  public FileResourceLoader(File resourcesRootDir) {
    _resourcesRootDir = resourcesRootDir;
  }

  public InputStream getResource(String name) throws IOException {
    File file = createFile(name);
    // Directories and missing paths both give null rather than an exception.
    if (!file.isFile()) {
      return null;
    }

    // The caller owns and must close this stream.
    return new FileInputStream(file);
  }

  public URL getUrl(String name) throws IOException {
    File file = createFile(name);
    if (!file.isFile()) {
      return null;
    }

    return file.toURL();
  }

  private File createFile(String name) {
    return new File(_resourcesRootDir, name);
  }

}
