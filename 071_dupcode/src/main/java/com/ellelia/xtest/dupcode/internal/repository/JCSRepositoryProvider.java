package com.ellelia.xtest.dupcode.internal.repository;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.dupcode.IRepositoryProvider;
import com.ellelia.xtest.dupcode.ITokensRepository;
import com.ellelia.xtest.repository.api.IRepository;
import com.ellelia.xtest.repository.api.SerializerFactory;
import com.ellelia.xtest.repository.impl.InMemoryRepository;
import com.ellelia.xtest.repository.impl.jcs.JcsRepositoryGroup;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Supplies disk-backed token repositories under a shared temporary folder, dropping to in-memory
 * storage when the disk cache cannot be opened.
 */
public class JCSRepositoryProvider implements IRepositoryProvider {

  /**
   * Cache directory
   */
  private final File _cacheDir;

  /**
   * Light tokens cache name
   */
  private final String _sLightTokensCacheName;

  /**
   * Heavy tokens cache name
   */
  private final String _sHeavyTokensCacheName;

  /**
   * ClassLoader used for deserialization of cached data. 
   */
  private final ClassLoader _classLoader;

  /*
   * Internal settings
   */
  private int _tokensMemCacheSize = _MEM_MAX_OBJECTS;
  private int _lightTokensMemCacheSize = _LIGHT_TOKENS_MEM_OBJECTS;
  /**
   * Static so that stale cache files are purged only by the first provider created in this class
   * loader, not by later ones whose files may be in use.
   */
  private static boolean _bInitialized = false;

  /**
   * Set it to "false" to always use the generic JCS repository for tokens
   */
  private static final boolean USE_FAST_TOKENS_REPO = true;

  private static final String _KEY_EXT = ".key";
  private static final String _DATA_EXT = ".data";
  private static final String _CACHE_NAME = "dupcode";
  private static final String _LIGHT_TOKENS_CACHE_NAME = "light_tokens";
  private static final String _CACHE_FOLDER_NAME = "dupcode_cache";
  private static final String _TMPDIR_KEY = "java.io.tmpdir"; //$NON-NLS-1$

  private static final int _MEM_MAX_OBJECTS = 20000;
  private static final int _LIGHT_TOKENS_MEM_OBJECTS = 20;

  /**
   * @param classLoader 
   * @param context
   */
  public JCSRepositoryProvider( ClassLoader classLoader, IParasoftServiceContext context ) {
    _classLoader = classLoader;
    // Names carry the creation time in milliseconds, e.g. "dupcode_1700000000000", so each
    // provider gets fresh files; two providers made in the same millisecond share names.
    _sHeavyTokensCacheName = getCacheName( _CACHE_NAME );
    _sLightTokensCacheName = getCacheName( _LIGHT_TOKENS_CACHE_NAME );
    _cacheDir = getCacheDir( context );
    // The flag is set before the purge and is not synchronized, so concurrent first constructions
    // may both purge.
    if( !_bInitialized ) {
      _bInitialized = true;
      initCacheDir();
    }
  }

  /**
   * Gets a file pointing to cache directory 
   * 
   * @return cache directory
   */
  public File getCacheDir() {
    return _cacheDir;
  }

  /**
   * Controls size of {@link HeavyToken}s cache in-memory cache.
   * @param tokensMemCacheSize max number of objects to hold in memory 
   */
  public void setTokensMemCacheSize( int tokensMemCacheSize ) {
    _tokensMemCacheSize = tokensMemCacheSize;
  }

  /**
   * Controls size of {@link LightToken}s cache in-memory cache.
   * @param lightTokensMemCacheSize max number of objects to hold in memory 
   */
  public void setLightTokensMemCacheSize( int lightTokensMemCacheSize ) {
    _lightTokensMemCacheSize = lightTokensMemCacheSize;
  }

  @Override
  public ITokensRepository getTokensRepository() {
    // If the fast repository cannot be created, the warning is logged and the generic JCS
    // repository below is used instead.
    if( USE_FAST_TOKENS_REPO ) {
      try {
        return new TokensRepository( new File( _cacheDir, _sHeavyTokensCacheName + _DATA_EXT ), _tokensMemCacheSize );
      }
      catch( IOException e ) {
        Logger.getLogger().warn( e );
      }
    }
    IRepository<Long> repo = createRepository( _cacheDir, _sHeavyTokensCacheName, _tokensMemCacheSize, _classLoader );
    return new DefaultTokensRepository( repo );
  }

  @Override
  public IRepository<Long> getLightTokensRepository() {
    // Light tokens are deserialized with this class's own loader rather than the one passed to the
    // constructor.
    return createRepository( _cacheDir, _sLightTokensCacheName, _lightTokensMemCacheSize, getClass().getClassLoader() );
  }

  @Override
  public Collection<File> getCacheFiles() {
    // Lists the data and key file of both caches; the files are not required to exist.
    List<File> result = new ArrayList<File>( 4 );
    result.add( new File( _cacheDir, _sLightTokensCacheName + _DATA_EXT ) );
    result.add( new File( _cacheDir, _sLightTokensCacheName + _KEY_EXT ) );
    result.add( new File( _cacheDir, _sHeavyTokensCacheName + _DATA_EXT ) );
    result.add( new File( _cacheDir, _sHeavyTokensCacheName + _KEY_EXT ) );
    return result;
  }

  /**
   * @param cacheDir
   * @param sRepoName
   * @param lightTokensMemCacheSize
   * @return created repository, or an in-memory one on failure
   */
  private static IRepository<Long> createRepository(
                                                     File cacheDir,
                                                     String sRepoName,
                                                     int lightTokensMemCacheSize,
                                                     ClassLoader classLoader ) {
    try {
      JcsRepositoryGroup repositoryGroup = new JcsRepositoryGroup( "com.ellelia.xtest.dupcode.detector", "1.0", cacheDir ); //$NON-NLS-1$ //$NON-NLS-2$
      // The size argument caps objects kept in memory, whichever cache is being created; here the
      // repository is built with an FST serializer.
      return repositoryGroup.createRepository( sRepoName, lightTokensMemCacheSize, SerializerFactory.createFstSerializer( classLoader ), true );
    }
    catch( IOException e ) {
      Logger.getLogger().warn( e );
    }

    // Return InMemoryRepository if error occurs
    return new InMemoryRepository<Long>( new HashMap<Long, Serializable>() );

  }

  /**
   * @param sCacheName
   * @return cache name
   */
  private static String getCacheName( String sCacheName ) {
    String sTime = String.valueOf( System.currentTimeMillis() );
    StringBuilder sbCacheName = new StringBuilder();
    sbCacheName.append( sCacheName ).append( "_" ).append( sTime ); //$NON-NLS-1$
    return sbCacheName.toString();
  }

  private void initCacheDir() {
    // Only plain files directly in the folder are removed; subfolders and failed deletions are
    // ignored.
    if( _cacheDir.isDirectory() ) {
      // delete cached files
      File[] files = _cacheDir.listFiles();
      if( files != null ) {
        for( File file : files ) {
          if( file.isFile() ) {
            file.delete();
          }
        }
      }
    }
  }

  /**
   * Returns the temporary folder for storing cache files
   * @return cache dir
   */
  private static File getCacheDir( IParasoftServiceContext context ) {
    String sTmpDir = null;
    try {
      sTmpDir = FileUtil.getTmpDirPath( context );
    }
    catch( IOException e ) {
      Logger.getLogger().warn( e );
      // Falls back to the JVM temporary directory when the context-specific path cannot be
      // resolved.
      sTmpDir = System.getProperty( _TMPDIR_KEY );
    }
    return new File( sTmpDir, _CACHE_FOLDER_NAME );
  }

}
