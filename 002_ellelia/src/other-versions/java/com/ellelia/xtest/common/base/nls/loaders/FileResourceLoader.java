/*
 * Resolves each path as a file under the given root directory and opens or converts it, returning
 * null whenever the path does not name an existing regular file.
 */
package com.ellelia.xtest.common.base.nls.loaders;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * <code>IResourceLoader</code> which uses a direct file system access to provide access to resources.
 */
public class FileResourceLoader implements IntlResourceProvider.IResourceLoader {
    
  private final File _resourcesRootDir;
  
  public FileResourceLoader(File resourcesRootDir){
    _resourcesRootDir = resourcesRootDir;
  }

  public InputStream getResource(String sPath) throws IOException {
    File file = createFile(sPath);
    // Directories and absent files both give null, so callers must treat null as not found rather
    // than as an error.
    if (!file.isFile()){
      return null;
    }
    return new FileInputStream(file);
  }

  public URL getUrl(String sPath) throws IOException {
    File file = createFile(sPath);
    if (!file.isFile()){
      return null;
    } 
    return file.toURL();
  }
  
  private File createFile(String sPath){
    return new File(_resourcesRootDir, sPath);
  }

}
