/*
 * Manages suppressions kept in a single local storage that is created lazily in a given directory.
 * Every violation maps to that one storage, and every batch of suppressions goes to it. getStorage
 * and setStorage are synchronized, so creating the storage and replacing it do not overlap.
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
import com.ellelia.xtest.suppressions.share.FunctionalTestSuppressionsCreator;
import com.ellelia.xtest.suppressions.share.IStorableSuppression;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of suppression manager operating on local model storage.
 * 
 */
public class LocalSuppressionsManager extends  AbstractSuppressionsManager {
 
  /**
   * @param storageDir directory, in which suppressions model is stored
   * @param sStorageFileName XML suppressions file name
   * @param pathContextManager path context manager passed to the created storage, may be <code>null</code>
   * @param context {@link IParasoftServiceContext} used to get context properties
   */
  public LocalSuppressionsManager( File storageDir, 
                                   String sStorageFileName,
                                   IPathContextManager pathContextManager,
                                   IParasoftServiceContext context ) {
    // The super constructor calls createSuppressionsFactory before _storageDir is assigned; the
    // override below uses only constants, so this order is harmless.
    super( sStorageFileName, pathContextManager, context );
    _storageDir = storageDir;
  }
  
  private final File _storageDir;
  private ISuppressionsStorage _storage = null;

  /**
   * A storage set here replaces any existing one, and it does not receive the factory and context
   * filter that getStorage applies only to storages it creates.
   */
  public synchronized void setStorage( ISuppressionsStorage storage ) {
    _storage = storage;
  }


  /**
   * Returns suppressions storage. 
   */
  @Override
  protected ISuppressionsStorage getStorage( IViolation violation ) {
    // The violation is ignored because all suppressions live in one storage.
    return getStorage();
  }

  /**
   * Helper map.
   */  
  @Override
  protected Map<ISuppressionsStorage, Collection<IStorableSuppression>> getStorageMap( IStorableSuppression[] aSuppressions ) {
    Map<ISuppressionsStorage, Collection<IStorableSuppression>> storageMap = new HashMap<ISuppressionsStorage, Collection<IStorableSuppression>>();
    // All suppressions go into one entry keyed by the current storage.
    storageMap.put( getStorage(), Arrays.asList( aSuppressions ) );
    return storageMap;
  }
  
  @Override
  protected SuppressionsFactory createSuppressionsFactory() {
    // Both creators are given the same "local" tag.
    return new SuppressionsFactory( new CodingStandardSuppressionsCreator( "local" ), //$NON-NLS-1$
                                    new FunctionalTestSuppressionsCreator( "local" ) ); //$NON-NLS-1$
  }

  /**
   * Returns the storage or <code>null</code> if the storage could not be created.
   * @return the suppressions storage.
   */
  public synchronized ISuppressionsStorage getStorage() {
    String sClassName = this.getClass().getSimpleName();
    PerformanceMeter meter = SuppressionsProfiler.getMeter( this.getClass(), sClassName + ".getStorage" ); //$NON-NLS-1$
    meter.start();
    try {
      // The storage is created once. If creation returns null, _storage stays null and creation is
      // retried on the next call.
      if( _storage == null ) {
        _storage = createLocalSuppressionsStorage();
        if (_storage != null) {
          // A newly created storage is wired to this manager's factory and context filter before
          // first use.
          _storage.setSuppressionsFactory( getSuppressionsFactory() );
          _storage.setContextFilter( _pathContextFilter );
        }
      }
      return _storage;
    } finally {
      meter.stop();
    }
  }

  private ISuppressionsStorage createLocalSuppressionsStorage() {
    if( _storageDir == null ) { // no directory, storage cannot be created
      return null;
    }

    LocalSuppressionCache cache = null;
    try {
      // An IOException while opening the cache makes the storage unavailable; it is logged only at
      // debug level.
      cache = new LocalSuppressionCache( new SimpleCache( _storageDir, true ) );
    } catch( IOException ioe ) {
      Logger.getLogger().debug( ioe );
      return null;
    }
    LocalSuppressionsStorage storage = new LocalSuppressionsStorage( _storageDir, _sStorageFileName, cache );
    // Without a path context manager, the storage keeps its own default.
    if ( _pathContextManager != null ) {
      storage.setPathContextManager( _pathContextManager );
    }
    return storage; 
  }
}
