/*
 * Wraps a source file with a lazily fetched content hash and a controlled flag. The hash and the
 * file's simple name form a key that drives both equality and hashing, so sets treat two instances
 * as one file when both parts match.
 */
package com.ellelia.xtest.reports.publish.sources;

import com.ellelia.xtest.common.api.io.IFileInfoService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;

/**
 * SourceInfo carry information about a testable input (source file)
 */
public class SourceInfo {

  private int _hash = -1;
  private final File _file;
  private final IParasoftServiceContext _context;
  private boolean _bControlled = false;

  public SourceInfo( File file, IParasoftServiceContext context ) {
    _file = file;
    _context = context;
  }

  public File getFile() {
    return _file;
  }

  public boolean isControlled() {
    return _bControlled;
  }

  /**
   * Asks the file info service on first use and caches the answer. -1 marks the value as not yet
   * computed, so a missing service leaves it at -1 and the next call tries again.
   */
  private int getHash() {
    if( _hash == -1 ) {
      IFileInfoService fileInfoService = ServiceUtil.getService( IFileInfoService.class, _context );
      if( fileInfoService != null ) {
        _hash = fileInfoService.getFileHash( _file );
      } else {
        Logger.getLogger().error( "Failed to access IFileInfoService." ); //$NON-NLS-1$
      }
    }
    return _hash;
  }

  /**
   * Produces a key of the form hash_name, e.g. 1234_Foo.java for hash 1234. Files in different
   * folders that share a hash and a name get the same key.
   */
  String getDtpName() {
    return new StringBuilder().append( getHash() ).append( '_' ).append( _file.getName() ).toString();
  }

  public void setControlled( boolean bControlled ) {
    _bControlled = bControlled;
  }

  @Override
  public boolean equals( Object o ) {
    if( !(o instanceof SourceInfo) ) {
      return false;
    }
    return ((SourceInfo)o).getDtpName().equals( getDtpName() );
  }

  @Override
  public int hashCode() {
    return getDtpName().hashCode();
  }
}
