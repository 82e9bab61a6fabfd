/*
 * Keeps the suppressions for each path context as serialized XML bytes in an ISuppressionCache, on
 * top of the caching base class. Loading maps the context path to an encoded folder through
 * StorageLocationUtil.getFolder, then parses the cached bytes stored for that folder and file
 * name. Storing serializes the set into the same slot, or deletes the slot when the set is empty,
 * and then invalidates the base-class cache for that context.
 */
package com.ellelia.xtest.suppressions.local;

import com.ellelia.xtest.common.path.IPathContext;
import com.ellelia.xtest.results.api.suppressions.SuppressionsException;
import com.ellelia.xtest.suppressions.SuppressionsXmlUtil;
import com.ellelia.xtest.suppressions.internal.share.AbstractCacheableSuppressionsStorage;
import com.ellelia.xtest.suppressions.share.IStorableSuppression;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Set;

/**
 * Implementation of <code>ISuppressionsStorage</code>, local files storage.
 */
public class LocalSuppressionsStorage extends AbstractCacheableSuppressionsStorage {



  // Constructors

  public LocalSuppressionsStorage( File storageDir, String sSuppressionFileName,
                                   ISuppressionCache sCache ) {
    _storageDir = storageDir;
    _sSuppressionFileName = sSuppressionFileName;
    _localCache = sCache;
  }

  // Implementation


  @Override
  public File getStorageDirectory() {
    return _storageDir;
  }

  @Override
  public boolean isReadOnly() {
    return false;
  }

  @Override
  public int getStorageStatus() {
    return 1;
  }

  @Override
  protected void loadContextSuppressions( IPathContext context,
                                          Set<IStorableSuppression> resultSet ) throws
    SuppressionsException {
    // Without a cache nothing is loaded and no exception is raised, so the context simply has no
    // suppressions.
    if( _localCache == null ) {
      Logger.getLogger()
      .warn( "Local cache has not been initialized." );
      return;
    }

    byte[] abSuppressionsData = null;
    try {
      // Example: context path /a/b gives the folder /suppressions/a/b/, and any segment longer
      // than 200 characters is cut to 200.
      abSuppressionsData = _localCache.getSuppressionsData(
                                                           StorageLocationUtil.getFolder( context.getPath() ),
                                                           _sSuppressionFileName );
    }
    catch( Exception e ) {
      Logger.getLogger().error( e );
      return;
    }

    // Missing data and empty data both mean that no suppressions are stored for this folder.
    if( abSuppressionsData == null || abSuppressionsData.length == 0 ) {
      return;
    }

    // read the suppressions from the cached data
    final ByteArrayInputStream stream = new ByteArrayInputStream( abSuppressionsData );

    SuppressionsXmlUtil.loadSuppressions( stream, resultSet, getSuppressionsFactory(),
                                          getPathContextManager() );

  }

  @Override
  protected boolean storeSuppressions( IPathContext storageContext,
                                       Set<IStorableSuppression> suppressions ) throws
    SuppressionsException {

    final String teamFolder = StorageLocationUtil.getFolder( storageContext.getPath() );

    try {
      if( suppressions.size() == 0 ) {
        // An empty set clears storage: a leaf context drops its whole folder through deletePath,
        // and any other context removes only this file's entry.
        if( storageContext.isLeafPath() ) {
          _localCache.deletePath( teamFolder );
        }
        else {
          _localCache.deleteEntry( teamFolder, _sSuppressionFileName );
        }
      }
      else {
        byte[] abSuppressionsData = storeToByteArray( suppressions );
        // Empty when writing failed; the stored suppressions are kept rather than wiped.
        if( abSuppressionsData.length == 0 ) {
          return false;
        }
        _localCache.cacheSuppressionsData( teamFolder, _sSuppressionFileName, abSuppressionsData );
      }
    }
    catch( Exception e ) {
      Logger.getLogger().error( e );
      // Cache failures surface as SuppressionsException, and the base-class cache is then left as
      // it was.
      throw new SuppressionsException( "Could not store suppressions in " + storageContext );
    }
    if( isReadOnly() ) {
      throw new SuppressionsException( "Could not store suppressions in " + storageContext );
    }
    // Reached only after a successful write or delete, so later loads see the new data.
    invalidateCache( storageContext );
    return true;
  }

  private final File _storageDir;
  private String _sSuppressionFileName = null;
  private ISuppressionCache _localCache = null;

}
