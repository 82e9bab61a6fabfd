package com.ellelia.xtest.dupcode.internal.repository;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.dupcode.internal.DupCodeProfiler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Class storing objects in one, continuous file, storing a map of hash => offset
 */
public class SimpleCacheFile {

  private final File _file;
  private final RandomAccessFile _raFile;
  private final Map<Integer, CachedFile> _cachedFiles;

  PerformanceMeter _writeMeter;
  PerformanceMeter _readMeter;

  /**
   * Position and size of one stored entry inside the single cache file.
   */
  private static class CachedFile {
    long offset;
    int length;

    CachedFile( long startPos, int length ) {
      this.offset = startPos;
      this.length = length;
    }
  }

  /**
   * SimpleCacheFile's constructor.
   * 
   * @param file file for storing objects
   * @throws FileNotFoundException
   */
  public SimpleCacheFile( File file ) throws FileNotFoundException {
    _file = file;
    _raFile = new RandomAccessFile( file, "rw" ); //$NON-NLS-1$
    _cachedFiles = new HashMap<Integer, CachedFile>();
    
    _writeMeter = DupCodeProfiler.getMeter( getClass(), "SimpleCacheFile.write [" + file.getName() +']' ); //$NON-NLS-1$
    _readMeter = DupCodeProfiler.getMeter( getClass(), "SimpleCacheFile.read [" + file.getName() +']' ); //$NON-NLS-1$
  }

  /**
   * Appends the object to the cache file.
   *
   * @param fileHash supporting hash code
   * @param data array of bytes
   * @throws IOException if an I/O error occurs
   */
  public synchronized void write( int fileHash, byte[] data ) throws IOException {
    _writeMeter.start();
    try {
      // Data is always appended at the end of the file, so earlier entries are never overwritten.
      // Writing the same hash again adds new bytes and the map then points at the latest copy. The
      // older bytes stay in the file.
      long writePos = _raFile.length();
      _raFile.seek( writePos );
      _raFile.write( data );
      _cachedFiles.put( fileHash, new CachedFile( writePos, data.length ) );
    }
    finally {
      _writeMeter.stop();
    }
  } 

  /**
   * Recovery the object of a previous saving. 
   *
   * @param fileHash supporting hash code
   * @return array of bytes
   * @throws IOException if an I/O error occurs
   */
  public synchronized byte[] read( int fileHash ) throws IOException {
    _readMeter.start();
    try {
      CachedFile cachedFile = _cachedFiles.get( fileHash );
      // An unknown hash gives null rather than an exception.
      if( cachedFile == null ) {
        return null;
      }
      // Reads exactly the recorded length, e.g. an entry at offset 100 with length 20 reads bytes
      // 100 to 119.
      byte data[] = new byte[cachedFile.length];
      _raFile.seek( cachedFile.offset );
      _raFile.readFully( data );
      return data;
    }
    finally {
      _readMeter.stop();
    }
  }

  /**
   * Log size of the cache file and count of stored files.
   */
  public synchronized void logStatistics() {
    Logger.getLogger().info( MessageFormat.format( "SimpleCacheFile {0}. Bytes={1} files={2}", //$NON-NLS-1$
        _file.getName(), Long.valueOf( _file.length() ), Integer.valueOf( _cachedFiles.size() ) ) );
  }

  /**
   * Delete temporary cache file.
   */
  public synchronized void delete() {
    // The handle is closed before the file is deleted, because some platforms refuse to delete a
    // file that is still open. Failures are only logged.
    try {
      _raFile.close();
      _file.delete();
    }
    catch( IOException ioe ) {
      Logger.getLogger().warn( ioe );
    }
  }
}
