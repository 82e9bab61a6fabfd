/*
 * Stores lists of duplicate-code tokens as bytes in a cache file, keyed by a file hash, and
 * rebuilds single tokens from that file by a long key. Each token class is found by reflection on
 * first use and given a small class id; that id goes first in the token's bytes. The class's own
 * serialize method then writes the rest through DupCodeTokenOutputStream, and its stream
 * constructor reads it back through DupCodeTokenInputStream. Strings can be written as int indexes
 * into a table shared by the whole repository. Rebuilt tokens are kept in a bounded per-thread
 * cache.
 */
package com.ellelia.xtest.dupcode.internal.repository;

import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.dupcode.ITokensRepository;
import com.ellelia.xtest.dupcode.api.IDupCodeToken;
import com.ellelia.xtest.dupcode.api.IDupCodeTokenInputStream;
import com.ellelia.xtest.dupcode.api.IDupCodeTokenOutputStream;
import com.ellelia.xtest.dupcode.api.util.TokenKeyUtil;
import com.ellelia.xtest.dupcode.internal.DupCodeProfiler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class of Tokens repository storing compressed tokens. Tokens are serialized and stored in a cache file.
 *  If requested, they can be deserialized and returned to a consuming process.
 */
public class TokensRepository implements ITokensRepository {

  private final CacheFile _file;
  /**
   * Each thread gets its own map, created on its first retrieve, so the cache needs no locking.
   * Entries stay in insertion order, which addToMemCache uses for eviction.
   */
  private final ThreadLocal<Map<Long, IDupCodeToken>> _memCacheThreadLocal = new ThreadLocal<Map<Long, IDupCodeToken>>();

  private final int _maxMemCount;
  
  /**
   * The position in this list is the class id written into the bytes. Entries are only appended,
   * so an id stays the same for the life of this object.
   */
  private final List<DupCodeTokenClassInfo> _dupCodeTokenClassInfos = new CopyOnWriteArrayList<DupCodeTokenClassInfo>();
  
  PerformanceMeter _storeMeter = DupCodeProfiler.getMeter( getClass(), "TokensRepository.store" ); //$NON-NLS-1$
  PerformanceMeter _serializeMeter = DupCodeProfiler.getMeter( getClass(), "TokensRepository.serialize" ); //$NON-NLS-1$
  PerformanceMeter _compressMeter = DupCodeProfiler.getMeter( getClass(), "TokensRepository.compress" ); //$NON-NLS-1$
  PerformanceMeter _deserializeMeter = DupCodeProfiler.getMeter( getClass(), "TokensRepository.deserialize" ); //$NON-NLS-1$
  PerformanceMeter _decompressMeter = DupCodeProfiler.getMeter( getClass(), "TokensRepository.decompress" ); //$NON-NLS-1$
  
  /**
   * The map and the list hold the same strings: a string at list position p has index p+1. Index 0
   * is kept for null.
   */
  private final Map<String, Integer> _serializedStrings = new ConcurrentHashMap<String, Integer>();
  private final List<String> _serializedStringsAsArray = new ArrayList<String>();

  /**
   * TokensRepository's constructor.
   * 
   * @param repositoryFile file for storing objects
   * @param maxMemCount maximum number of tokens kept in the per-thread memory cache
   * @throws FileNotFoundException
   */
  public TokensRepository( File repositoryFile, int maxMemCount ) throws FileNotFoundException {
    _file = new CacheFile( repositoryFile );
    _maxMemCount = maxMemCount;
  }
  
  /**
   * Checks the map once without a lock, then again under the lock before adding. This way two
   * threads cannot give the same string two indexes. Example: the first new string, "foo", is
   * appended at list position 0, the size becomes 1, and "foo" maps to 1.
   */
  int stringToIndex( String text ) {
    if( text == null ) {
      return 0;
    }
    Integer index = _serializedStrings.get( text );
    if( index == null ) {
      synchronized( _serializedStrings ) {
        index = _serializedStrings.get( text );
        if( index == null ) {
          _serializedStringsAsArray.add( text );
          index = Integer.valueOf( _serializedStringsAsArray.size() );
          _serializedStrings.put( text, index );
        }
      }
    }
    return index.intValue();
  }
  
  /**
   * Reverses stringToIndex: 0 gives null, and index 1 reads list position 0.
   */
  String indexToString( int index ) {
    if( index == 0 ) {
      return null;
    }
    return _serializedStringsAsArray.get( index-1 );
  }
  
  /**
   * Storing object.
   *
   * @param fileHash supporting hash code
   * @param dupCodeTokens list of tokens
   */
  public void store( int fileHash, List<IDupCodeToken> dupCodeTokens ) {
    // All tokens are serialized before the single write. If any one fails, the IOException is
    // logged and nothing is written for this fileHash.
    _storeMeter.start();
    try {
      List<byte[]> dupCodeTokensAsBytes = new ArrayList<byte[]>();
      for( IDupCodeToken dupCodeToken : dupCodeTokens ) {
        dupCodeTokensAsBytes.add( serialize( dupCodeToken ) );
      }
      _file.write( fileHash, dupCodeTokensAsBytes );
    }
    catch( IOException e ) {
      Logger.getLogger().error( e.getMessage() );
    }
    finally {
      _storeMeter.stop();
    }
  }

  /**
   * Recovery the object of a previous saving.
   * 
   * @param tokenKey DupCodeToken key
   * @return token
   */
  public IDupCodeToken retrieve( long tokenKey ) {
    // The calling thread's cache is created lazily, sized to the memory limit.
    Map<Long, IDupCodeToken> memCache = _memCacheThreadLocal.get();
    if( memCache == null ) {
      memCache = new LinkedHashMap<Long, IDupCodeToken>( _maxMemCount );
      _memCacheThreadLocal.set( memCache );
    }
    
    // On a miss the key is split into its file hash and token hash, and the cache file is read.
    // Null is returned when the file has no bytes for the key, when the bytes decode to null, or
    // when an I/O error occurs; the error is logged. Null results are never cached.
    IDupCodeToken value = memCache.get( tokenKey );
    if( value == null ) {
      try {
        byte bytes[] = _file.read( TokenKeyUtil.getFileHashCode( tokenKey ), TokenKeyUtil.getTokenHashCode( tokenKey ) );
        if( bytes != null ) {
          value = deserialize( bytes );
          if( value != null ) {
            addToMemCache( memCache, Long.valueOf( tokenKey ), value );
          }
        }
      }
      catch( IOException ioe ) {
        Logger.getLogger().error( ioe.getMessage() );
      }
    }

    return value;
  }

  /**
   * Log count of read files.
   */
  public synchronized void logStatistics() {
    _file.logStatistics();
  }

  /**
   * Delete temporary cache file.
   */
  public synchronized void shutdown() {
    _file.delete();
  }

  @Override
  public void close() {
    shutdown();
  }

  /**
   * Drops the calling thread's memory cache; stored tokens stay in the cache file.
   */
  @Override
  public void clear() {
    _memCacheThreadLocal.remove();
  }
  
  // when the cache is full, the earliest inserted entry is evicted
  private void addToMemCache( Map<Long, IDupCodeToken> memCache, Long key, IDupCodeToken value ) {
    memCache.put( key, value );
    // The map may grow to _maxMemCount entries. One more removes the oldest inserted entry, which
    // is the first in iteration order. Reads with get do not change this order.
    if( memCache.size() <= _maxMemCount ) {
      return;
    }
    Iterator<Map.Entry<Long, IDupCodeToken>> iterator = memCache.entrySet().iterator();
    iterator.next();
    iterator.remove();
  }
  
  /**
   * Holds a token class's id along with its serialize(IDupCodeTokenOutputStream) method and its
   * (IDupCodeTokenInputStream) constructor, both found by reflection.
   */
  private static class DupCodeTokenClassInfo {
    int classId; 
    Class<?> clazz;
    Method serializeMethod;
    Constructor<?> constructor;
    
    DupCodeTokenClassInfo( int classId, Class<?> clazz, Method serializeMethod, Constructor<?> constructor ) {
      this.classId = classId;
      this.clazz = clazz;
      this.serializeMethod = serializeMethod;
      this.constructor = constructor;
    }
  }

  /**
   * Token serialization
   *
   * @param dupCodeToken token
   * @return array of bytes
   * @throws IOException if an I/O error occurs
   */
  @SuppressWarnings("cast")
  private byte[] serialize( IDupCodeToken dupCodeToken ) throws IOException {
    _serializeMeter.start();
    try {
      Class<?> clazz = dupCodeToken.getClass();
      // The class is first looked up without a lock, then again under the lock. A class first seen
      // by two threads at once therefore still gets only one id.
      DupCodeTokenClassInfo dupCodeTokenClassInfo = getDupCodeTokenClassInfo( clazz );
      if( dupCodeTokenClassInfo == null ) {
        synchronized( _dupCodeTokenClassInfos ) {
          dupCodeTokenClassInfo = getDupCodeTokenClassInfo( clazz );
          if( dupCodeTokenClassInfo == null ) {
            try {
              // getDeclaredMethod and getDeclaredConstructor only find members declared on the
              // token's own class. A class that lacks either one causes an IOException, so none of
              // its tokens can be stored.
              Method serializeMethod = clazz.getDeclaredMethod( "serialize", new Class[] {IDupCodeTokenOutputStream.class} );
              Constructor<?> constructor = clazz.getDeclaredConstructor( new Class[] {IDupCodeTokenInputStream.class} );
              // The current list size becomes the new id, so the first class registered gets 0,
              // the next 1, and so on.
              int classId = _dupCodeTokenClassInfos.size();
              dupCodeTokenClassInfo = new DupCodeTokenClassInfo( classId, clazz, serializeMethod, constructor );
              _dupCodeTokenClassInfos.add( dupCodeTokenClassInfo );
            }
            catch( NoSuchMethodException | SecurityException exc ) {
              throw new IOException( exc );
            }
          }
        }
      }
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      IDupCodeTokenOutputStream out = new DupCodeTokenOutputStream( baos );
      // The class id comes first, before the token's own fields, so that deserialize can pick the
      // constructor before reading anything else.
      out.writeCompressedUInt( dupCodeTokenClassInfo.classId );
      try {
        dupCodeTokenClassInfo.serializeMethod.invoke( dupCodeToken, new Object[] {out} );
      }
      catch( InvocationTargetException ite ) {
        throw new IOException( ite.getTargetException() );
      }
      catch( IllegalAccessException | IllegalArgumentException exc ) {
        throw new IOException( exc );
      }
      return baos.toByteArray();
    }
    finally {
      _serializeMeter.stop();
    }
  }

  DupCodeTokenClassInfo getDupCodeTokenClassInfo( Class<?> clazz ) {
    for( DupCodeTokenClassInfo dupCodeTokenClassInfo: _dupCodeTokenClassInfos ) {
      if( dupCodeTokenClassInfo.clazz.equals( clazz ) ) {
        return dupCodeTokenClassInfo;
      }
    }
    return null;
  }

  /**
   * Token deserialization
   *
   * @param data array of bytes
   * @return token
   * @throws IOException if an I/O error occurs
   */
  private IDupCodeToken deserialize( byte data[] ) throws IOException {
    _deserializeMeter.start();
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream( data );
      IDupCodeTokenInputStream in = new DupCodeTokenInputStream( bais );
      // Reads back the leading class id written by serialize, then hands the same stream to that
      // class's constructor to read the fields.
      int classId = in.readCompressedUInt();

      DupCodeTokenClassInfo dupCodeTokenClassInfo = _dupCodeTokenClassInfos.get( classId );
      if( dupCodeTokenClassInfo == null ) {
        throw new IOException( "Unexpected class index" ); //$NON-NLS-1$
      }
      IDupCodeToken result = null;
      try {
        result = (IDupCodeToken)dupCodeTokenClassInfo.constructor.newInstance( new Object[] {in} );
      }
      catch( InvocationTargetException ite ) {
        throw new IOException( ite.getTargetException() );
      }
      catch( InstantiationException | IllegalAccessException | IllegalArgumentException exc ) {
        throw new IOException( exc );
      }
      return result;
    }
    finally {
      _deserializeMeter.stop();
    }
  }

  private class DupCodeTokenOutputStream extends DataOutputStream implements IDupCodeTokenOutputStream {
    /**
     * A scratch buffer for one compressed integer. Each serialize call makes its own stream, so
     * threads never share this buffer.
     */
    private final byte[] _compressed = new byte[5];
    
    public DupCodeTokenOutputStream( OutputStream out ) throws IOException {
      super( out );
    }

    @Override
    public void writeIndexedString( String text ) throws IOException {
      writeInt( stringToIndex( text ) );
    }
      
    @Override
    public void writeCompressedUInt( int value ) throws IOException {
      // Only the number of bytes that UInteger.writeUInt reports are copied from the buffer.
      int length = UInteger.writeUInt( value, _compressed, 0 );
      write( _compressed, 0, length );
    }
    
    @Override
    public void writeByteArray( byte array[] ) throws IOException {
      // Writes the length first so that readByteArray knows how many bytes to read next.
      writeCompressedUInt( array.length );
      write( array );
    }
  }
  
  private class DupCodeTokenInputStream extends DataInputStream implements IDupCodeTokenInputStream {
    public DupCodeTokenInputStream( InputStream in ) throws IOException {
      super( in );
    }

    @Override
    public String readIndexedString() throws IOException {
      return indexToString( readInt() );
    }
    
    @Override
    public int readCompressedUInt() throws IOException {
      // Reads 7-bit groups, most significant group first; a set high bit means another byte
      // follows. Example: the bytes 0x81 then 0x00 give 1, then (1 << 7) | 0 = 128.
      int result = 0;
      do {
        byte b = readByte();
        result <<= 7;
        result |= (b & 0x7f);
        if( (b & 0x80) == 0 ) {
          break;
        }
      } while(true);
      return result;
    }
    
    @Override
    public byte[] readByteArray() throws IOException {
      // Reads the length prefix written by writeByteArray. readFully then fails with an exception
      // if fewer bytes remain than that length.
      int length = readCompressedUInt();
      byte[] array = new byte[length];
      readFully( array );
      return array;
    }
  }
}
