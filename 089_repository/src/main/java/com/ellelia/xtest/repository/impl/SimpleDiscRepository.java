/*
 * Keeps serializable values under keys in a bounded in-memory map and spills the oldest ones to a
 * single append-only data file. Each key that lives on disc has an entry in _keys giving the byte
 * offset of its record. store and retrieve both go through addToMemCache, which may hand back one
 * evicted entry. The caller then writes that entry to disc with addToDiscCache, unless it already
 * has a record there. Records are never rewritten in place: a newer value is appended at the end
 * of the file, and the offset in _keys is moved to it.
 */
package com.ellelia.xtest.repository.impl;

import com.ellelia.xtest.repository.api.IClassResolutionPolicy;
import com.ellelia.xtest.repository.api.IRepository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The simple disc repository to store locator-object pairs on-the-fly.
 * 
 */
public class SimpleDiscRepository<K, V extends Serializable> implements IRepository {

  /**
   * Creates a repository object. The actual repository file name is
   * name.data.
   * @param name name of the repository file
   * @param directory directory of the repository file
   * @param classLoader class loader used to deserialize objects
   * @param inMemorySize maximum number of elements in the in-memory cache
   */
  public SimpleDiscRepository( String name, File directory, IClassResolutionPolicy classLoader,
      int inMemorySize ) {
    _classLoader = classLoader;
    _maxMemCount = inMemorySize;
    // Insertion-ordered LinkedHashMap, so the first entry in iteration is the eldest insertion;
    // putting an existing key again keeps its original place.
    _memCache = new LinkedHashMap<K, V>( _maxMemCount );
    File dataFile = new File( directory, name + ".data" ); //$NON-NLS-1$
    RandomAccessFile data = null;
    try {
      // The directories are created first because "rw" mode only creates the file itself, not
      // missing parent directories.
      directory.mkdirs();
      data = new RandomAccessFile( dataFile, "rw" ); //$NON-NLS-1$
    }
    catch( FileNotFoundException e ) {
      // swallow
      Logger.INSTANCE.error( e.getMessage() );
    }
    _file = data;
  }

  @SuppressWarnings("unchecked")
  public void store( Object locator, Object object ) {
    // Under erasure these casts are unchecked, so no type check happens at this point.
    store( (K)locator, (V)object );
  }

  public synchronized void store( K locator, V object ) {
    // A new value makes any older disc record of this key stale.
    _keys.remove( locator );
    Map.Entry<K, V> candidate = addToMemCache( locator, object );
    if( candidate != null ) {
      addToDiscCache( candidate.getKey(), candidate.getValue() );
    }
  }

  public synchronized V retrieve( Object locator ) {
    @SuppressWarnings("unchecked")
    K key = (K)locator;
    V object = _memCache.get( key );
    if( object != null ) {
      return object;
    }
    Long position = _keys.get( key );
    if( position == null ) {
      return null;
    }
    try {
      // Each record is a 4-byte length written by writeInt, followed by that many serialized
      // bytes.
      _file.seek( position.longValue() );
      int length = _file.readInt();
      byte[] bytes = new byte[length];
      _file.read( bytes );
      object = deserialize( bytes );
      // The loaded value moves into memory, but its disc record and its _keys entry are kept, so a
      // later eviction of it needs no write.
      Map.Entry<K, V> candidate = addToMemCache( key, object );
      if( candidate != null ) {
        // Writes only evicted values that have no valid disc record, that is, values stored since
        // their last disc write or never written.
        if( !_keys.containsKey( candidate.getKey() ) ) {
          addToDiscCache( candidate.getKey(), candidate.getValue() );
        }
      }
    }
    catch( IOException e ) {
      // swallow exception
      Logger.INSTANCE.error( e.getMessage() );
    }
    return object;
  }

  public void close() {
    try {
      _file.close();
    }
    catch( IOException ioe ) {
      Logger.INSTANCE.error( ioe );
    }
  }

  /**
   * Returns null while the map is within capacity; otherwise removes and returns the eldest entry.
   * For example, with _maxMemCount 2, storing a, b and then c gives size 3, so a is removed and
   * returned for writing to disc.
   */
  private Map.Entry<K, V> addToMemCache( K key, V object ) {
    _memCache.put( key, object );
    if( _memCache.size() <= _maxMemCount ) {
      return null;
    }
    Iterator<Map.Entry<K, V>> it = _memCache.entrySet().iterator();
    Map.Entry<K, V> entry = it.next();
    it.remove();
    return entry;
  }

  private void addToDiscCache( K key, V object ) {
    try {
      byte[] bytes = serialize( object );
      // Appending at the current file length gives a new offset; for example, an empty file yields
      // 0, and the next record starts at 4 plus the first record's byte count.
      Long position = Long.valueOf( _file.length() );
      _keys.put( key, position );
      _file.seek( position.longValue() );
      _file.writeInt( bytes.length );
      _file.write( bytes );
    }
    catch( IOException e ) {
      // swallow exception
      Logger.INSTANCE.error( e.getMessage() );
    }
  }

  private byte[] serialize( V object ) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream( 256 );
    ObjectOutputStream out = new ObjectOutputStream( bytes );
    out.writeObject( object );
    out.close();
    byte[] serialized = bytes.toByteArray();
    return serialized;
  }

  /**
   * Any Throwable, including a class resolution failure, is logged and turned into a null result.
   */
  private V deserialize( byte[] serialized ) {
    try {
      ByteArrayInputStream bytes = new ByteArrayInputStream( serialized );
      ObjectInputStream in = new ResolvingObjectInputStream( bytes, _classLoader );
      @SuppressWarnings("unchecked")
      V object = (V)in.readObject();
      in.close();
      return object;
    }
    catch( Throwable t ) {
      // something went wrong
      Logger.INSTANCE.error( t.getMessage() );
    }
    return null;
  }

  public synchronized void invalidate( Object locator ) {
    // Only the index entries are dropped; the record's bytes stay in the file.
    _memCache.remove( locator );
    _keys.remove( locator );
  }

  public void clearCaches() {}

  public void clear() {}

  public void flush() {}

  public void remove() {}

  public Set<Object> getLocators() {
    return null;
  }

  private final RandomAccessFile _file;

  private final IClassResolutionPolicy _classLoader;
  /**
   * Maps each key to the file offset of its latest disc record.
   */
  private final Map<K, Long> _keys = new HashMap<K, Long>();
  private final Map<K, V> _memCache;
  private int _maxMemCount = 1000;

  /**
   * Lets the supplied policy resolve each class descriptor during deserialization, falling back to
   * the default lookup when no policy is given.
   */
  private static class ResolvingObjectInputStream extends ObjectInputStream {
    public ResolvingObjectInputStream( InputStream in, IClassResolutionPolicy classLoader )
      throws IOException {
      super( in );
      _classLoader = classLoader;
    }

    protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException,
      ClassNotFoundException {
      if( _classLoader == null ) {
        return super.resolveClass( desc );
      }
      return _classLoader.resolveClass( desc );
    }

    private final IClassResolutionPolicy _classLoader;
  }
}
