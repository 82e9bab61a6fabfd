/*
 * Appends each file's serialized tokens to one random-access file and keeps an in-memory map from
 * file hash to the block's location. Each block is a header, made of the hash and the size of each
 * token, followed by the concatenated token bytes. read keeps a per-thread pair of recently used
 * blocks. A block is loaded on first use, either from disk or by reclaiming arrays held weakly
 * after an earlier unload. The map, the seek-and-read pairs and the load counts are all guarded by
 * the CacheFile instance lock.
 */
package com.ellelia.xtest.dupcode.internal.repository;

import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.dupcode.internal.DupCodeProfiler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Append-only cache file storing serialized tokens grouped by file hash.
 *
 */
public class CacheFile {

  private final File _file;
  private final RandomAccessFile _raFile;
  private final Map<Integer, FileTokens> _fileTokensMap;

  public CacheFile( File file ) throws FileNotFoundException {
    _file = file;
    _raFile = new RandomAccessFile( _file, "rw" ); //$NON-NLS-1$
    _fileTokensMap = new HashMap<Integer, FileTokens>();
    _writeMeter = DupCodeProfiler.getMeter( this.getClass(),
      new StringBuilder( "CacheFile.write [" ).append( file.getName() ).append( ']' ).toString() ); //$NON-NLS-1$
    _loadMeter = DupCodeProfiler.getMeter( this.getClass(),
      new StringBuilder( "CacheFile.load [" ).append( file.getName() ).append( ']' ).toString() ); //$NON-NLS-1$
    _loadMeterIn = DupCodeProfiler.getMeter( this.getClass(),
      new StringBuilder( "CacheFile.loadIn [" ).append( file.getName() ).append( ']' ).toString() );
    _readMeter = DupCodeProfiler.getMeter( this.getClass(),
      new StringBuilder( "CacheFile.read [" ).append( file.getName() ).append( ']' ).toString() ); //$NON-NLS-1$
  }

  public void write( int fileHash, List<byte[]> tokens ) throws IOException {
    _writeMeter.start();
    byte[] tokensAsOneArray = toOneArray( tokens );
    // The buffer allows five bytes for each value written: one value per token size, plus one for
    // the hash.
    byte[] compressedSizes = new byte[tokens.size() * 5 + 5];
    int compressedSizesPos = UInteger.writeUInt( fileHash, compressedSizes, 0 );
    for( byte[] token : tokens ) {
      compressedSizesPos = UInteger.writeUInt( token.length, compressedSizes, compressedSizesPos );
    }
    synchronized( this ) {
      // The append position is taken from the current length inside the lock, so concurrent
      // writers cannot interleave their headers and bodies.
      long writePos = _raFile.length();
      _raFile.seek( writePos );
      _raFile.write( compressedSizes, 0, compressedSizesPos );
      _raFile.write( tokensAsOneArray );
      // A second write with the same hash replaces the map entry, while the earlier bytes stay in
      // the file.
      _fileTokensMap.put( Integer.valueOf( fileHash ), new FileTokens( fileHash, tokens.size(), writePos,
        compressedSizesPos, tokensAsOneArray.length ) );
    }
    _writeMeter.stop();
  }

  private static byte[] toOneArray( List<byte[]> tokens ) {
    int size = 0;
    for( byte[] token : tokens ) {
      size += token.length;
    }
    byte[] tokensAsOneArray = new byte[size];
    int currOffset = 0;
    for( byte[] token : tokens ) {
      System.arraycopy( token, 0, tokensAsOneArray, currOffset, token.length );
      currOffset += token.length;
    }
    return tokensAsOneArray;
  }

  public byte[] read( int fileHash, int index ) throws IOException {
    _readMeter.start();
    try {
      // Slot 0 holds this thread's most recent block and slot 1 the one before it. Each block held
      // in a slot counts as one load.
      FileTokens[] lastUsedFileTokens = _lastUsedFileTokensThreadLocal.get();
      if( lastUsedFileTokens == null ) {
        lastUsedFileTokens = new FileTokens[2];
        _lastUsedFileTokensThreadLocal.set( lastUsedFileTokens );
      } else {
        FileTokens firstLastUsed = lastUsedFileTokens[0];
        if( firstLastUsed != null && firstLastUsed.getFileHash() == fileHash ) {
          return firstLastUsed.getToken( index );
        }
        FileTokens secondLastUsed = lastUsedFileTokens[1];
        // The previous front block moves to slot 1. If the old slot 1 matches, it is promoted;
        // otherwise it is unloaded. Starting from [A, B], reading C gives [C, A] and unloads B,
        // and then reading A gives [A, C].
        lastUsedFileTokens[1] = firstLastUsed;
        if( secondLastUsed != null ) {
          if( secondLastUsed.getFileHash() == fileHash ) {
            lastUsedFileTokens[0] = secondLastUsed;
            return secondLastUsed.getToken( index );
          } else {
            secondLastUsed.unload();
          }
        }
      }

      FileTokens fileTokens;
      synchronized( this ) {
        fileTokens = _fileTokensMap.get( Integer.valueOf( fileHash ) );
      }
      // An unknown hash gives null rather than throwing. In that case slot 0 is cleared, since
      // slot 1 already holds its previous entry.
      if( fileTokens == null ) {
        lastUsedFileTokens[0] = null;
        return null;
      }
      // Loading adds the reference that slot 0 now holds, to be released later by unload when the
      // block is evicted.
      fileTokens.load();
      lastUsedFileTokens[0] = fileTokens;
      return fileTokens.getToken( index );
    } finally {
      _readMeter.stop();
    }
  }

  public synchronized void logStatistics() {
    Logger.getLogger().info( MessageFormat.format( "DupCode cache file {0}. Bytes={1} files={2}", //$NON-NLS-1$
      _file.getName(), _file.length(), _fileTokensMap.size() ) );
  }

  /**
   * If close throws, the exception is logged as a warning and the file is not deleted.
   */
  public synchronized void delete() {
    try {
      _raFile.close();
      _file.delete();
    } catch( IOException ioe ) {
      Logger.getLogger().warn( ioe );
    }
  }

  /**
   * Describes one written block and tracks how many holders currently have its arrays loaded.
   */
  private class FileTokens {

    final int _fileHash;
    final int _tokensCount;
    final long _headerOffset; // offset of the header (file hash and token sizes)
    final int _headerSize; // size of the header (file hash and token sizes)
    final int _tokensSize;
    int[] _offsets;
    byte[] _tokens;
    int _loads;

    /**
     * Arrays released by unload are kept here weakly, so a later load can reuse them if they have
     * not been collected.
     */
    WeakReference<Pair<int[], byte[]>> _weakData = NULL_WEAK_REFERENCE;

    FileTokens( int fileHash, int tokensCount, long headerOffset, int headerSize, int tokensSize ) {
      _fileHash = fileHash;
      _tokensCount = tokensCount;
      _headerOffset = headerOffset;
      _headerSize = headerSize;
      _tokensSize = tokensSize;
      _offsets = null;
      _tokens = null;
      _loads = 0;
    }

    public int getFileHash() {
      return _fileHash;
    }

    private void load() throws IOException {
      _loadMeter.start();
      try {
        synchronized( CacheFile.this ) {
          _loadMeterIn.start();
          try {
            // Only the transition from zero to one holder actually loads data; later holders reuse
            // the arrays already present.
            if( ++_loads > 1 ) {
              return;
            } // else first loading
            Pair<int[], byte[]> weakData = _weakData.get();
            if( weakData == null ) {
              // The header and the token bytes are contiguous, so one seek followed by two full
              // reads fetches the whole block.
              byte[] header = new byte[_headerSize];
              _tokens = new byte[_tokensSize];
              _raFile.seek( _headerOffset );
              _raFile.readFully( header );
              _raFile.readFully( _tokens );
              int[] fileHash = new int[1];
              int nextReadPos = UInteger.readUInt( header, 0, fileHash );
              if( fileHash[0] != _fileHash ) {
                throw new IOException( "Cache file data is corrupted. Unexpected file hash." ); //$NON-NLS-1$
              }
              // The offsets are running sums with one extra trailing entry. Sizes 3 and 5 give [0,
              // 3, 8], so token 1 spans bytes 3 to 8.
              _offsets = new int[_tokensCount + 1];
              _offsets[0] = 0;
              int currOffset = 0;
              for( int i = 1; i <= _tokensCount; i++ ) {
                int[] objectSize = new int[1];
                nextReadPos = UInteger.readUInt( header, nextReadPos, objectSize );
                currOffset += objectSize[0];
                _offsets[i] = currOffset;
              }
              // The summed sizes must equal the body length recorded at write time.
              if( currOffset != _tokensSize ) {
                throw new IOException( new StringBuilder( "Cache file data is corrupted. Expected tokensSize: " ) //$NON-NLS-1$
                  .append( _tokensSize ).append( " but was: " ).append( currOffset ).toString() ); //$NON-NLS-1$
              }
              return;
            }
            // The arrays are reclaimed strongly and the weak reference is reset, so only the
            // fields hold them.
            _offsets = weakData.getFirst();
            _tokens = weakData.getSecond();
            _reusedWeakReferencesCounter++;
            _weakData = NULL_WEAK_REFERENCE;
          } finally {
            _loadMeterIn.stop();
          }
        }
      } finally {
        _loadMeter.stop();
      }
    }

    byte[] getToken( int index ) throws IOException {
      // Valid indices run from 0 to the token count minus 1, and each call returns a fresh copy of
      // the token's bytes.
      if( index + 1 < _offsets.length ) {
        int startPos = _offsets[index];
        int endPos = _offsets[index + 1];
        byte[] token = new byte[endPos - startPos];
        System.arraycopy( _tokens, startPos, token, 0, endPos - startPos );
        return token;
      } else {
        throw new IOException(
          new StringBuilder( "Cache file data is corrupted. Unexpected index of token: " ) //$NON-NLS-1$
            .append( index ).append( " . Max allowed index: " ).append( _offsets.length - 2 ).toString() ); //$NON-NLS-1$
      }
    }

    void unload() {
      synchronized( CacheFile.this ) {
        // When the last holder releases, the arrays become only weakly reachable and may be
        // collected before the next load.
        if( --_loads == 0 ) {
          _weakData = new WeakReference<Pair<int[], byte[]>>( new Pair<int[], byte[]>( _offsets,
            _tokens ) );
          _offsets = null;
          _tokens = null;
        }
      }
    }
  }

  PerformanceMeter _writeMeter;
  PerformanceMeter _loadMeter;
  PerformanceMeter _loadMeterIn;
  PerformanceMeter _readMeter;
  /**
   * Counts the loads that reused weakly held arrays instead of reading from disk.
   */
  int _reusedWeakReferencesCounter;
  /**
   * Each thread gets its own two-slot array, created on that thread's first read.
   */
  private ThreadLocal<FileTokens[]> _lastUsedFileTokensThreadLocal;
  {
    _reusedWeakReferencesCounter = 0;
    _lastUsedFileTokensThreadLocal = new ThreadLocal<FileTokens[]>();
  }

  /**
   * A shared reference whose get returns null, so a block that has never been unloaded always
   * loads from disk.
   */
  static final WeakReference<Pair<int[], byte[]>> NULL_WEAK_REFERENCE = new WeakReference<Pair<int[], byte[]>>(
    null );

}
