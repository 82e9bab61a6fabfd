package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Compaction of the incremental caches: the stored data still in use is copied into new caches.
 * It runs when optimization of the caches is on and its period (in days) passed since the last
 * compaction, recorded in an info file.
 */
public class CachesCompactor {

  private final CompositePropertiesStorageCompactor _propertiesCompactor;

  public CachesCompactor( CompositePropertiesStorageCompactor propertiesCompactor ) {
    _propertiesCompactor = propertiesCompactor;
  }

  /**
   * Records the properties the coverage of the data refers to, to be copied with the data.
   */
  public void compactProperties( CfgIncrementalData data ) {
    // Data without coverage refers to no properties, so nothing is collected.
    if( _propertiesCompactor != null && data.getCoverage() != null ) {
      _propertiesCompactor.collectCoverage( data.getCoverage() );
    }
  }

  /**
   * @param infoFile file with the time of the last compaction; created (with the current time) when
   *          missing
   * @return <code>true</code> when the caches should be compacted now; the time is then recorded
   */
  public static boolean isCompactCachesRequired( File infoFile ) {
    if( !FAGlobalProperties.INSTANCE.isIncrementalCachesOptimizationEnabled() ) {
      return false;
    }
    long now = System.currentTimeMillis();
    // The first call starts the period from now instead of compacting at once.
    if( !infoFile.isFile() ) {
      writeTime( infoFile, now );
      return false;
    }
    long lastTime;
    try {
      lastTime = Long.parseLong( new String( Files.readAllBytes( infoFile.toPath() ), StandardCharsets.UTF_8 ).trim() );
    } catch( IOException | NumberFormatException e ) {
      Logger.INSTANCE.warn( e );
      // An unreadable or malformed file is rewritten with the current time, which restarts the
      // period instead of forcing compaction.
      writeTime( infoFile, now );
      return false;
    }
    // Negative periods are treated as 0, which makes every call after the first one return true.
    // Example: a period of 7 days gives 604800000 ms.
    long period = TimeUnit.DAYS.toMillis( Math.max( 0, FAGlobalProperties.INSTANCE.getIncrementalCachesOptimizationPeriod() ) );
    if( now - lastTime < period ) {
      return false;
    }
    // The time is recorded before compaction runs, so a compaction that then fails is not retried
    // until the next period.
    writeTime( infoFile, now );
    return true;
  }

  private static void writeTime( File infoFile, long time ) {
    try {
      // A bare file name has no parent directory to create. A failed write is only logged.
      if( infoFile.getParentFile() != null ) {
        infoFile.getParentFile().mkdirs();
      }
      Files.write( infoFile.toPath(), Long.toString( time ).getBytes( StandardCharsets.UTF_8 ) );
    } catch( IOException e ) {
      Logger.INSTANCE.warn( e );
    }
  }
}
