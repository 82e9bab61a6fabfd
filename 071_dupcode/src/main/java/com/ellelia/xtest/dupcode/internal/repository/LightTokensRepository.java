/*
 * Stores and retrieves each file's light tokens and their keys as one record in a SimpleCacheFile,
 * keyed by file hash. The record is an int length, then that many light-token longs, then a
 * compression flag followed by either two ints or that many key longs. I/O failures are logged:
 * store drops the record, and retrieve returns null, which is also what it returns for an unknown
 * hash.
 */
package com.ellelia.xtest.dupcode.internal.repository;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.dupcode.LightTokensWithKeys;
import com.ellelia.xtest.dupcode.api.util.TokenKeyUtil;
import com.ellelia.xtest.dupcode.internal.DupCodeProfiler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Provides store/retrieve methods for light tokens with keys, backed by a {@link SimpleCacheFile}.
 *
 */
public class LightTokensRepository {

  private final SimpleCacheFile _file;

  public LightTokensRepository( File lightTokensCacheFile ) throws FileNotFoundException {
    _file = new SimpleCacheFile( lightTokensCacheFile );
  }

  public void store( int fileHash, LightTokensWithKeys lightTokensWithKeys ) {
    final PerformanceMeter meter = DupCodeProfiler.getMeter( this.getClass(), "LightTokensRepository.store" ); //$NON-NLS-1$
    meter.start();
    try {
      _file.write( fileHash, serialize( lightTokensWithKeys ) );
    } catch( IOException e ) {
      // Only the exception message is logged, and the record is not stored.
      Logger.getLogger().error( e.getMessage() );
    } finally {
      meter.stop();
    }
  }

  private static byte[] serialize( LightTokensWithKeys lightTokensWithKeys ) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream( baos );

    int length = lightTokensWithKeys.lightTokens.length;
    out.writeInt( length );
    // An empty record is just the length, and deserialize reads nothing beyond it.
    if( length > 0 ) {
      for( long lightToken : lightTokensWithKeys.lightTokens ) {
        out.writeLong( lightToken );
      }
      int firstTokenHashCode = TokenKeyUtil.getTokenHashCode( lightTokensWithKeys.tokenKeys[0] );
      int firstFileHashCode = TokenKeyUtil.getFileHashCode( lightTokensWithKeys.tokenKeys[0] );
      // keys can be compressed when all belong to one file and have consecutive token hash codes
      boolean doCompress = true;
      for( int i = 1; i < length; i++ ) {
        long tokenKey = lightTokensWithKeys.tokenKeys[i];
        int tokenHashCode = TokenKeyUtil.getTokenHashCode( tokenKey );
        int fileHashCode = TokenKeyUtil.getFileHashCode( tokenKey );
        if( tokenHashCode != firstTokenHashCode + i || firstFileHashCode != fileHashCode ) {
          doCompress = false;
          break;
        }
      }
      out.writeBoolean( doCompress );
      if( doCompress ) {
        out.writeInt( firstTokenHashCode );
        out.writeInt( firstFileHashCode );
      } else {
        for( long tokenKey : lightTokensWithKeys.tokenKeys ) {
          out.writeLong( tokenKey );
        }
      }
    }
    return baos.toByteArray();
  }

  private static LightTokensWithKeys deserialize( byte[] data ) throws IOException {
    ByteArrayInputStream bais = new ByteArrayInputStream( data );
    DataInputStream in = new DataInputStream( bais );

    int length = in.readInt();
    long[] lightTokens = new long[length];
    long[] tokenKeys = new long[length];
    if( length > 0 ) {
      for( int i = 0; i < length; i++ ) {
        lightTokens[i] = in.readLong();
      }
      boolean isCompressed = in.readBoolean();
      if( isCompressed ) {
        int firstTokenHashCode = in.readInt();
        int firstFileHashCode = in.readInt();
        for( int i = 0; i < length; i++ ) {
          // The compressed form is expanded back into one key per position by adding i to the
          // first token hash code.
          tokenKeys[i] = TokenKeyUtil.getKey( firstTokenHashCode + i, firstFileHashCode );
        }
      } else {
        for( int i = 0; i < length; i++ ) {
          tokenKeys[i] = in.readLong();
        }
      }
    }
    return new LightTokensWithKeys( lightTokens, tokenKeys );
  }

  public LightTokensWithKeys retrieve( int fileHash ) {
    final PerformanceMeter meter = DupCodeProfiler.getMeter( this.getClass(), "LightTokensRepository.retrieve" ); //$NON-NLS-1$
    meter.start();
    LightTokensWithKeys result = null;
    try {
      byte[] serialized = _file.read( fileHash );
      if( serialized != null ) {
        result = deserialize( serialized );
      }
    } catch( IOException ioe ) {
      Logger.getLogger().error( ioe );
    } finally {
      meter.stop();
    }
    return result;
  }

  public void logStatistics() {
    _file.logStatistics();
  }

  /**
   * Shutting down deletes the backing cache file.
   */
  public void shutdown() {
    _file.delete();
  }
}
