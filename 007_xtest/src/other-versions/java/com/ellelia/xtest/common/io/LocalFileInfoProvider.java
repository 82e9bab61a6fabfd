package com.ellelia.xtest.common.io;

import com.ellelia.xtest.common.IFileInfoProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A simple IFileInfoProvider implementation that reads from a local file.
 * Character set detection is not supported in this default implementation.
 */
public class LocalFileInfoProvider implements IFileInfoProvider
{
  public LocalFileInfoProvider( 
    File file )
  {
    _file = file;
  }
  
  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.IFileInfoProvider#getContents()
   */
  @Override
  public InputStream getContents() throws FileNotFoundException
  {
    // Each call opens a new stream that the caller must close. A missing file throws
    // FileNotFoundException here, not at construction.
    return new FileInputStream( _file );
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.IFileInfoProvider#getCharset()
   */
  @Override
  public String getCharset()
  {
    // Null means no charset is reported for this file.
    return null;
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.IFileInfoProvider#getModificationTime()
   */
  @Override
  public long getModificationTime()
  {
    // File.lastModified returns 0 if the file does not exist or cannot be read.
    return _file.lastModified();
  }
  
  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.IFileInfoProvider#getUniqueResourceId()
   */  
  @Override
  public String getUniqueResourceId() throws IOException
  {
    // The canonical path resolves ".." and symbolic links, so two File objects naming the same
    // file give the same id.
    return _file.getCanonicalPath();
  }
  
  private final File _file;
}
