package com.ellelia.xtest.scontrol.util;

import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.internal.JCSSourceControlCache;
import com.ellelia.xtest.scontrol.internal.SourceControlMemoryCache;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.IOException;

/**
 * Utility class to create various {@link AbstractSourceControlCache} implementations.
 */
public final class SourceControlCacheUtil {

  /**
   * System property which, when set to true, turns off disk caching.
   */
  private static final String DONT_USE_DISK_CACHES_PROP = "scontrol.disk.caches.skip";

  private SourceControlCacheUtil() {
    // prevent instantiation
  }

  /**
   * Create fresh instance of disk cache.
   * 
   * @param sourceControl A {@link ISourceControl} object passed to the {@link AbstractSourceControlCache}
   *          implementation.
   * @param context A valid temporary/app context for the source control.
   * @param sName A name used for diagnosis - such as an identifier of the source control.
   * @return A disk cache, or a {@link SourceControlMemoryCache} instance if disk caching is off or fails.
   */
  public static AbstractSourceControlCache newCache( ISourceControl sourceControl, IParasoftServiceContext context, String sName ) {
    // -1 means no size limit is passed, which selects the unbounded memory cache on fallback.
    return newCache( sourceControl, context, sName, -1 );
  }

  /**
   * Create fresh instance of disk cache.
   * 
   * @param sourceControl A {@link ISourceControl} object passed to the {@link AbstractSourceControlCache}
   *          implementation.
   * @param context A valid temporary/app context for the source control.
   * @param sName A name used for diagnosis - such as an identifier of the source control.
   * @param maxMemorySize Maximum cache elements in memory.
   * @return A disk cache, or a {@link SourceControlMemoryCache} instance if disk caching is off or fails.
   */
  public static AbstractSourceControlCache newCache( ISourceControl sourceControl,
                                                     IParasoftServiceContext context,
                                                     String sName,
                                                     int maxMemorySize ) {
    // Boolean.getBoolean reads the system property, so disk caching is on unless it is set to
    // "true".
    if (!Boolean.getBoolean( DONT_USE_DISK_CACHES_PROP )) {
      try {
        return new JCSSourceControlCache( sourceControl, context, sName, maxMemorySize );
      }
      catch( IOException e ) {
        // A disk cache that fails to open falls through to the memory cache instead of
        // propagating.
        Logger.getLogger().error( "Disk caching off for " + sName, e );
      }
    }
    else {
      Logger.getLogger().info( "Disk caching turned off - using default cache." );
    }
    return newMemoryCache( maxMemorySize );
  }

  /**
   * Create fresh instance of memory cache.
   * 
   * @param maxMemorySize Maximum cache elements.
   * @return fresh instance.
   */
  public static AbstractSourceControlCache newMemoryCache( int maxMemorySize ) {
    // Only a positive size creates a bounded cache; zero or negative gives the default memory
    // cache.
    return maxMemorySize > 0 ? new SourceControlMemoryCache( true, maxMemorySize ) : new SourceControlMemoryCache();
  }
}
