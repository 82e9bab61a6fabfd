package com.ellelia.xtest.resource.api.util;

import com.ellelia.xtest.common.IFileContentsProvider;
import com.ellelia.xtest.common.TimeModificationInfo;
import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.resource.api.IFile;
import com.ellelia.xtest.resource.api.ResourceException;

import java.io.File;
import java.io.InputStream;
import java.net.URI;

/**
 * Utility operations for {@link IFile}s.
 */
public final class ResourceUtil
{
  private ResourceUtil()
  {}


  /**
   * Computes a hash code value for the file contents. The file's modification time is passed along,
   * or the current time if the file has no file system location.
   * @param file the file to hash; may be null.
   * @return a hash code value; null if file is null or does not exist.
   */
  public static Integer fileHash( IFile file )
  {
    // A missing file returns null rather than a hash.
    if( file == null || !file.exists() ) {
      return null;
    }

    File fsFile = file.getFile();
    long lTimeInfo;
    if( fsFile != null ) {
      lTimeInfo = fsFile.lastModified();
    }
    else {
      // With no file system location the current time is used, so the key is time-based and two
      // calls do not give matching time info.
      lTimeInfo = System.currentTimeMillis();
    }

    return Integer.valueOf( fileHashInternal( file, lTimeInfo ) );
  }

  private static int fileHashInternal( IFile file, long lTimeInfo )
  {
    return UIO.fileHash( new FileContentsProvider( file ),
                         new TimeModificationInfo( createKey( file ), lTimeInfo ) );
  }

  private static class FileContentsProvider implements IFileContentsProvider
  {
    private final IFile _file;

    FileContentsProvider( IFile file )
    {
      _file = file;
    }

    @Override
    public InputStream getContents() throws ResourceException
    {
      return _file.getContents();
    }

    @Override
    public String getCharset() throws ResourceException
    {
      return _file.getCharset();
    }

  }

  /**
   * The absolute file path is preferred over the URI; null when the file has neither.
   */
  private static String createKey( IFile file )
  {
    File fsFile = file.getFile();
    if( fsFile != null ){
      return fsFile.getAbsolutePath();
    }
    URI uri = file.getURI();
    return uri == null ? null : uri.toString();
  }

}
