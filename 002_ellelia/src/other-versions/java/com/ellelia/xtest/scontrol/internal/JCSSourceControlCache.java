package com.ellelia.xtest.scontrol.internal;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.repository.impl.ClassResolutionPolicy;
import com.ellelia.xtest.repository.impl.DefaultSerializationPolicy;
import com.ellelia.xtest.repository.impl.ElementSerializer;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.util.AbstractSourceControlCache;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public class JCSSourceControlCache extends AbstractSourceControlCache {

  private final JCSSourceControlRepository _impl;


  /**
   * Shared by every cache instance and keyed by the unique name, so two caches built for the same
   * source control object and name share one repository; guarded by synchronizing on the map
   * itself.
   */
  private static final Map<String, JCSSourceControlRepository> _REPOSITORIES
    = new HashMap<String, JCSSourceControlRepository>();

  /** Number of cache instances using each shared repository; guarded by the lock on _REPOSITORIES. */
  private static final Map<JCSSourceControlRepository, Integer> _REFERENCES
    = new IdentityHashMap<JCSSourceControlRepository, Integer>();

  /** Module id used for the local storage directory. */
  private static final String STATE_MODULE_ID = "com.ellelia.xtest.scontrol";

  /** Default for memory cache size in number of elements. */
  private static final int DEFAULT_MEMORY_CACHE_SIZE = 400;
  private static final int DEFAULT_DISK_CACHE_SIZE = 50000;


  public JCSSourceControlCache( ISourceControl sourceControl,
                                IParasoftServiceContext context,
                                String sName,
                                int maxMemoryItems ) throws IOException
  {
    // The repository may already exist and be shared, so its sizes and directory are those of the
    // first creator.
    _impl = createJCSRepository( sourceControl, context, sName, maxMemoryItems );
  }


  // Creates or gets a repository of JCS elements.
  private static JCSSourceControlRepository createJCSRepository( ISourceControl sourceControl,
                                                                 IParasoftServiceContext context,
                                                                 String sName,
                                                                 int maxMemItems )
    throws IOException
  {
    final File scontrolDir = FileUtil.getLocalStorageDir( context, STATE_MODULE_ID );

    // Disk files are grouped per vendor id under the module's local storage directory.
    File rootDir = new File( scontrolDir, sourceControl.getRepositoryDescription().getVendorId() );

    // Appends the source control object's hash code, e.g. "history" with hash 0x1a2b becomes
    // "history_1a2b", keeping different source control objects apart.
    sName = getUniqueName( sourceControl, sName );

    int diskSize = DEFAULT_DISK_CACHE_SIZE;
    // Any negative maxMemItems selects the default of 400 elements; zero is passed through as
    // given.
    int memSize = (maxMemItems >= 0 ? maxMemItems : DEFAULT_MEMORY_CACHE_SIZE);

    ElementSerializer serializer =
      new ElementSerializer( DefaultSerializationPolicy.INSTANCE,
                             new ClassResolutionPolicy( JCSSourceControlCache.class ) );

    JCSSourceControlRepository repos = null;

    // Lookup and insertion happen under one lock so concurrent callers with the same name never
    // create two repositories.
    synchronized( _REPOSITORIES ) {
      repos = _REPOSITORIES.get( sName );
      if( repos == null ) {
        repos =
          new JCSSourceControlRepository( sName, memSize, diskSize, rootDir.getPath(), serializer );
        _REPOSITORIES.put( sName, repos );
      }
      Integer count = _REFERENCES.get( repos );
      _REFERENCES.put( repos, count == null ? 1 : count + 1 );
    }

    return repos;
  }


    /**
     * Returns a name for a cache that combines the given cache name with the hash code of the
     * source control object, so that caches of different source control objects do not get mixed.
     * @param sourceControl Source control object whose hash code is included in the name.
     * @param sCacheName Name used for the cache. It will be embedded into the final name.
     * @return Name to be used as identification for a JCS cache.
     */
    private static String getUniqueName( ISourceControl sourceControl, String sCacheName ) {
        StringBuffer sbResult = new StringBuffer();
        sbResult.append( sCacheName ).
                append( '_' ).
                append( Integer.toHexString( sourceControl.hashCode() ) );
        return sbResult.toString();
    }

    /**
   * Finalization and clean-up: disposes the underlying repository.
   */
  @Override
  public void dispose() {
    // The repository may be shared by other instances with the same name; it is removed from the
    // static map and disposed only when the last instance using it is disposed.
    synchronized( _REPOSITORIES ) {
      Integer count = _REFERENCES.get( _impl );
      if( count != null && count > 1 ) {
        _REFERENCES.put( _impl, count - 1 );
        return;
      }
      _REFERENCES.remove( _impl );
      _REPOSITORIES.values().remove( _impl );
      _impl.dispose();
    }
  }

  @Override
  public boolean isEmpty() {
    // Empty exactly when the repository reports a size of zero or less.
    if( size() > 0 ) {
      return false;
    } else {
      return true;
    }
  }

  @Override
  public void clear() {
    _impl.clear();
  }

  @Override
  public int size() {
    return _impl.getSize();
  }


  @Override
  public Set<String> getKeys() {
    // Every stored key is cast to CacheKey; a key of any other type makes this throw
    // ClassCastException.
    Set<Object> rawKeys = _impl.getKeys();
    Set<CacheKey> keys = new HashSet<CacheKey>();
    for( Object k : rawKeys ) {
      keys.add( (CacheKey)k );
    }

    return getPaths( keys );
  }


  @Override
  protected CacheItem get( CacheKey key ) {
    return (CacheItem)_impl.retrieve( key );
  }

  @Override
  protected void put( CacheKey key, CacheItem value ) {
    final Object itemValue = value.getValue();
    if( itemValue == null ) {
      // Values are stored even when null or not serializable; these messages only record that disk
      // spooling may not work for them.
      Logger.getLogger().warn( "Null value, cannot be spooled to disk cache for key " + key );
    } else {
      if( !(itemValue instanceof Serializable) ) {
        Logger.getLogger().error( "Value not serializable: " + itemValue.getClass().getName() +
                                  ", cannot be spooled to disk cache for key " + key );
      }
    }

    // Always stored, whatever the checks above logged.
    _impl.store( key, value );
  }

  @Override
  protected void remove( CacheKey key ) {
    _impl.invalidate( key );
  }


  /**
   * Completely disposes all created caches.
   */
  public static void shutdownCaches() {
    // Intended for shutdown: every repository is disposed, but none is removed from the map, so
    // later lookups by name still return the disposed repository.
    Logger.getLogger().info( "Disposing source control caches ..." );

    synchronized( _REPOSITORIES ) {
      for( JCSSourceControlRepository repos : _REPOSITORIES.values() ) {
        try {
          // A failure disposing one repository is logged and does not stop the loop from disposing
          // the rest.
          repos.dispose();
        } catch( Throwable thr ) {
          Logger.getLogger().error( "Error while disposing source control cache: " + thr.toString() );
        }
      }
    }
  }


}
