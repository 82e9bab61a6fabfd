/*
 * Manages locally stored suppressions through a single storage shared by every violation. The
 * storage is created on first use from the storage directory and is backed by a suppression cache
 * over that directory. It is then given the suppressions factory and the inherited path context
 * filter, while a storage passed to setStorage is used as it is. getStorageMap groups every
 * suppression under that one storage, and suppressions are created by a coding-standard creator
 * labelled local.
 */
package com.ellelia.xtest.suppressions.internal.local;

import com.ellelia.xtest.common.cache.SimpleCache;
import com.ellelia.xtest.common.path.IPathContextManager;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.suppressions.internal.AbstractSuppressionsManager;
import com.ellelia.xtest.suppressions.internal.SuppressionsProfiler;
import com.ellelia.xtest.suppressions.internal.share.ISuppressionsStorage;
import com.ellelia.xtest.suppressions.internal.share.SuppressionsFactory;
import com.ellelia.xtest.suppressions.local.LocalSuppressionCache;
import com.ellelia.xtest.suppressions.local.LocalSuppressionsStorage;
import com.ellelia.xtest.suppressions.share.CodingStandardSuppressionsCreator;
import com.ellelia.xtest.suppressions.share.IStorableSuppression;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class LocalSuppressionsManager extends AbstractSuppressionsManager {

  private final File _storageDir;
  /**
   * Null until first requested or set; it stays null when no directory was given or the cache
   * could not be opened, and then each getStorage call tries creation again.
   */
  private ISuppressionsStorage _storage = null;

  public LocalSuppressionsManager( File storageDir, String sStorageFileName, IPathContextManager pathContextManager,
      IParasoftServiceContext context ) {
    super( sStorageFileName, pathContextManager, context );
    _storageDir = storageDir;
  }

  /**
   * Replaces the storage without setting its factory or context filter, unlike the lazily created
   * one.
   */
  public synchronized void setStorage( ISuppressionsStorage storage ) {
    _storage = storage;
  }

  @Override
  protected ISuppressionsStorage getStorage( IViolation violation ) {
    // The violation is ignored because all violations share one storage.
    return getStorage();
  }

  @Override
  protected Map<ISuppressionsStorage, Collection<IStorableSuppression>> getStorageMap( IStorableSuppression[] aSuppressions ) {
    Map<ISuppressionsStorage, Collection<IStorableSuppression>> storageMap = new HashMap<ISuppressionsStorage, Collection<IStorableSuppression>>();
    // Every suppression goes under one key; when no storage could be created that key is null,
    // which HashMap accepts.
    storageMap.put( getStorage(), Arrays.asList( aSuppressions ) );
    return storageMap;
  }

  @Override
  protected SuppressionsFactory createSuppressionsFactory() {
    return new SuppressionsFactory( new CodingStandardSuppressionsCreator( "local" ) ); //$NON-NLS-1$
  }

  /**
   * Synchronized with setStorage so the null check, creation and configuration are not interleaved
   * between threads.
   */
  private synchronized ISuppressionsStorage getStorage() {
    final String className = this.getClass().getSimpleName();
    PerformanceMeter meter = SuppressionsProfiler.getMeter( this.getClass(),
        className + ".getStorage" ); //$NON-NLS-1$
    meter.start();
    try {
      if( _storage == null ) {
        _storage = createLocalSuppressionsStorage();
        if( _storage != null ) {
          // Configured only right after creation, so the factory and filter are set once per
          // created storage.
          _storage.setSuppressionsFactory( getSuppressionsFactory() );
          _storage.setContextFilter( _pathContextFilter );
        }
      }
      return _storage;
    }
    finally {
      meter.stop();
    }
  }

  private ISuppressionsStorage createLocalSuppressionsStorage() {
    if( _storageDir == null ) {
      return null;
    }
    LocalSuppressionCache cache = null;
    try {
      cache = new LocalSuppressionCache( new SimpleCache( _storageDir, true ) );
    }
    catch( IOException e ) {
      // A failure to open the cache is logged at debug level and yields no storage, so getStorage
      // returns null and retries on its next call.
      Logger.getLogger().debug( e );
      return null;
    }
    LocalSuppressionsStorage storage = new LocalSuppressionsStorage( _storageDir, _sStorageFileName, cache );
    // Set only when a path context manager was supplied to the constructor.
    if( _pathContextManager != null ) {
      storage.setPathContextManager( _pathContextManager );
    }
    return storage;
  }

}
