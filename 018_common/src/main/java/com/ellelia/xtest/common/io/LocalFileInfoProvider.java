/*
 * Exposes one local File through IFileInfoProvider. Each getContents call opens a new
 * FileInputStream, which the caller must close. No charset is reported. The modification time is
 * read from lastModified inside a profiler meter. The resource id is the absolute path.
 */
package com.ellelia.xtest.common.io;

import com.ellelia.xtest.common.IFileInfoProvider;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class LocalFileInfoProvider implements IFileInfoProvider {

  private final File _file;

  public LocalFileInfoProvider( File file ) {
    _file = file;
  }

  @Override
  public InputStream getContents() throws FileNotFoundException {
    return new FileInputStream( _file );
  }

  @Override
  public String getCharset() {
    // Returns null, meaning this provider gives no charset.
    return null;
  }

  @Override
  public long getModificationTime() {
    PerformanceMeter meter = Profiler.getDefault().getMeter( LocalFileInfoProvider.class, "getModificationTime()" ); //$NON-NLS-1$
    meter.start();
    // File.lastModified gives 0 for a file that does not exist.
    long lastModified = _file.lastModified();
    meter.stop();
    return lastModified;
  }

  @Override
  public String getUniqueResourceId() throws IOException {
    return _file.getAbsolutePath();
  }

}
