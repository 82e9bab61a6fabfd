package com.ellelia.xtest.flowanalysis.incremental;

import java.io.File;

/**
 * Incremental analysis with caches kept apart from the single-cache layout (their own directory).
 * Splitting the caches per analysed file is left to the language's tools factory
 * ({@link IIncrementalAnalysisToolsFactory#getPerFileCacheDir}); by default all files share one
 * cache in this directory.
 */
public class PerFileIncrementalAnalysisManager extends JcsIncrementalAnalysisManager {

  static final String PER_FILE_CACHE_DIRECTORY_NAME = "fa-perfile"; //$NON-NLS-1$

  public PerFileIncrementalAnalysisManager( boolean bGraphsSwappingEnabled ) {
    super( bGraphsSwappingEnabled );
  }

  @Override
  protected File getCacheDirectory() {
    // Without a base cache directory null is returned; otherwise caches go to the fa-perfile
    // subdirectory.
    File bdCacheDirectory = getBdCacheDirectory();
    return bdCacheDirectory == null ? null : new File( bdCacheDirectory, PER_FILE_CACHE_DIRECTORY_NAME );
  }
}
