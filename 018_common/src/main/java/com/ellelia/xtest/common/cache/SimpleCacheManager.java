package com.ellelia.xtest.common.cache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Simple cache cache manager to easy distinct created caches.
 */
public class SimpleCacheManager {

  private File                                _rootDir     = null;
  private final Map<String, SimpleCache>      _caches           = Collections.synchronizedMap(new HashMap<String, SimpleCache>());
  private final boolean                       _bUseRelativePathValue;

  public SimpleCacheManager( File rootDir ) {
    this( rootDir, false );
  }


  public SimpleCacheManager( File rootDir, boolean bUseRelativePathValue ) {
    this._rootDir = rootDir;
    _bUseRelativePathValue = bUseRelativePathValue;
    Logger.getLogger().debug( "Creating local cache for " + rootDir ); //$NON-NLS-1$
  }


  /**
   * Get simple cache.
   * @param sSimpleCacheId simple cache id (unique string in dir)
   * @return new or cached SimpleCache for giver id, or null if its dir is not writable
   * @throws IOException 
   */
  public SimpleCache getSimpleCache( String sSimpleCacheId ) throws IOException {

    // The lock makes lookup and creation one step, so one id never yields two caches.
    synchronized( _caches ) {
      SimpleCache simpleCache = _caches.get( sSimpleCacheId );
      if( simpleCache == null ) {
        if( !_rootDir.exists() ) {
          _rootDir.mkdirs();
        }
        File cacheDir = new File( _rootDir, sSimpleCacheId );
        // The result of mkdir is ignored; the following check decides whether the dir is usable.
        cacheDir.mkdir();
        if(!(cacheDir.isDirectory() && cacheDir.canWrite())){
          // Nothing is stored for an unusable dir, so a later call tries again.
          return null;
        }
        simpleCache = new SimpleCache( cacheDir, _bUseRelativePathValue );
        _caches.put( sSimpleCacheId, simpleCache );
      }
      return simpleCache;
    }
  }

  /**
   * Reset cache using given id. 
   * @param sSimpleCacheId simple cache id (unique string in dir)
   */
  public void reset( String sSimpleCacheId ){

    try {
      SimpleCache simpleCache = getSimpleCache( sSimpleCacheId );
      if( simpleCache != null ) {
        simpleCache.clear();
      }
    } catch( IOException ioe ) {
      Logger.getLogger().error( ioe );
    }
  }


  /**
   * Reset ALL cache use store in root dir.
   */
  public void resetAll() {

    // Iterates the synchronized map's view without its lock; concurrent getSimpleCache calls can
    // disturb this loop.
    for( Iterator<SimpleCache> iCaches = _caches.values().iterator(); iCaches.hasNext(); ) {
      SimpleCache cache = iCaches.next();
      cache.clear();
    }
  }


  public void shutdown( boolean bPersist ) {

    // A copy is iterated so shutting caches down does not hold the map lock.
    Collection<SimpleCache> caches = new ArrayList<SimpleCache>( _caches.values() );
    for( Iterator<SimpleCache> iCaches = caches.iterator(); iCaches.hasNext(); ) {
      SimpleCache cache = iCaches.next();
      cache.shutdown( bPersist );
    }
    // Later getSimpleCache calls create new caches that reload the persisted index.
    _caches.clear();
    Logger.getLogger().debug( "Shutdown caches finished for " + _rootDir ); //$NON-NLS-1$
  }
}
