/*
 * Sets up the disk-backed cache behind duplicate-code detection: it picks a cache directory,
 * creates two fresh temporary data files in it, and builds one TokensRepository and one
 * LightTokensRepository on top of them. The directory is wiped only the first time any provider in
 * the running JVM uses it, so providers created later share it and each adds its own pair of
 * files. Callers use the two repositories through the getters, may log statistics, and call
 * shutdown to have both repositories delete their files.
 */
package com.ellelia.xtest.dupcode.internal.repository;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Class managing the repository of compressed Tokens and Light Tokens.
 */
public class RepositoryProvider {
  
  private final File _cacheDir;
  private final TokensRepository _tokensRepository;
  private final LightTokensRepository _lightTokensRepository;
  /**
   * Shared by all instances and guarded by synchronizing on the set itself. It records which cache
   * directories have already been wiped, so a provider created later cannot delete files that an
   * earlier provider is still using.
   */
  private static final Set<File> _initializedCacheDirs = new HashSet<File>();

  private static final String _DATA_EXT = ".data";
  private static final String _CACHE_NAME = "dupcode";
  private static final String _LIGHT_TOKENS_CACHE_NAME = "light_tokens";
  private static final String _CACHE_FOLDER_NAME = "dupcode_cache";
  /**
   * Passed to TokensRepository as the size limit of each thread's in-memory token cache.
   */
  private static final int _MEM_MAX_OBJECTS = 50000;
  
  /**
   * RepositoryProvider's constructor.
   *
   * @param context context for current XTest on the project
   * @throws IOException if an I/O error occurs
   */
  public RepositoryProvider( IParasoftServiceContext context ) throws IOException {
    _cacheDir = getCacheDir( context );
    
    // The check, the delete, the mkdirs and the add run under one lock. Two providers built at
    // once for the same directory therefore cannot both wipe it.
    synchronized( _initializedCacheDirs ) {
      if( !_initializedCacheDirs.contains( _cacheDir ) ) {
        FileUtil.recursiveDelete( _cacheDir );
        _cacheDir.mkdirs();
        _initializedCacheDirs.add( _cacheDir );
      }
    }
    
    // The directory must already exist at this point. createTempFile adds a unique part to each
    // name, so every provider writes to its own files even though the directory is shared.
    File heavyTokensCacheFile = File.createTempFile( _CACHE_NAME, _DATA_EXT, _cacheDir );
    File lightTokensCacheFile = File.createTempFile( _LIGHT_TOKENS_CACHE_NAME, _DATA_EXT, _cacheDir );

    long freeDiscSpace = getCacheFreeSpaceBytes();

    Logger.getLogger().info( "DupCode tokens repository free disc space: " + freeDiscSpace ); //$NON-NLS-1$

    _tokensRepository = new TokensRepository( heavyTokensCacheFile, _MEM_MAX_OBJECTS );
    _lightTokensRepository = new LightTokensRepository( lightTokensCacheFile );
  }

  public long getCacheFreeSpaceBytes() {
    return _cacheDir.getFreeSpace();
  }

  public File getCacheDir() {
    return _cacheDir;
  }

  /**
   * 
   * @return Tokens Repository
   */
  public TokensRepository getTokensRepository() {
    return _tokensRepository;
  }
  
  /**
   * @return Light Tokens Repository
   */
  public LightTokensRepository getLightTokensRepository() {
    return _lightTokensRepository;
  }
  
  /**
   * Log token System statistics.
   */
  public void logStatistics() {
    _tokensRepository.logStatistics();
    _lightTokensRepository.logStatistics();
  }

  /**
   * Delete cache files.
   */
  public void shutdown() {
    _tokensRepository.shutdown();
    _lightTokensRepository.shutdown();
  }

  /**
   * If the context cannot supply a temp directory, the warning is logged and the Java temp
   * directory is used instead. A path is returned either way.
   */
  private static File getCacheDir( IParasoftServiceContext context ) {
    File tmpDir;
    try {
      tmpDir = FileUtil.getTempDir( context );
    }
    catch( IOException ioe ) {
      Logger.getLogger().warn( ioe );
      tmpDir = FileUtil.getJavaTempDir();
    }
    return new File( tmpDir, _CACHE_FOLDER_NAME );
  }
}
