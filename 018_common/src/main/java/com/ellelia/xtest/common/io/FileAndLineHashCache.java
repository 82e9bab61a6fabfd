package com.ellelia.xtest.common.io;

import com.ellelia.xtest.common.IFileInfoProvider;
import com.ellelia.xtest.common.cache.SoftLRUCache;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.results.api.suppressions.ICommentSuppressionsService;
import com.ellelia.xtest.results.api.suppressions.ISuppressionsService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Caches file and line hashes per unique resource id and records rough memory and line statistics.
 * The statistics fields are updated without synchronization.
 */
public class FileAndLineHashCache
{
  static final int HARD_SIZE = 12000;
  static final int SOFT_SIZE = 40000;

  protected final ICommentSuppressionsService      _suppressionsService;
  protected final SoftLRUCache<String,FileAndLineHash> _containerCache;

  // statistics
  private final HashMap<String, AtomicInteger> _statistics = new HashMap<String, AtomicInteger>();
  private long _computedValuesCount;
  private long _sumLinesCount;
  private long _sumComputedEntriesMemory;
  private int  _maxLinesCount;

  private final boolean _calculateLineHashes;

  private static final int OBJECT_HEADER = 8;
  private static final int REF_SIZE      = 4;

  public FileAndLineHashCache( final IParasoftServiceContext context,
                               int hardMaxSize,
                               int softMaxSize )
  {
    _suppressionsService = getCommentSuppressionsService( context );
    // Line hashes are computed only when a service context is given.
    _calculateLineHashes = (context != null);
    _containerCache      = new SoftLRUCache<String,FileAndLineHash>( hardMaxSize, softMaxSize );
  }

  /**
   * Returns the statistic of this cache
   */
  public double getAverageLinesPerFile()
  {
    // Math.max avoids dividing by zero before any value has been computed.
    return (double)_sumLinesCount / Math.max( _computedValuesCount, 1 );
  }

  public int getMaxLinesPerFile()
  {
    return _maxLinesCount;
  }

  /**
   * Returns approx number of bytes used by cache,
   */
  public long getPeakHardMemoryUsage()
  {
    // Memory figures are estimates: the average entry size times an entry count, plus 100 bytes of
    // base overhead.
    return Math.round( getAverageSizePerEntry() * _containerCache.getMaxGrowHardSize() )  + 100;
  }

  public long getPeakSoftMemoryUsage()
  {
    return Math.round( getAverageSizePerEntry() * _containerCache.getMaxGrowSoftSize() ) + 100;
  }

  public long getCurrentHardMemoryUsage()
  {
    int cacheCount = _containerCache.getHardSize();
    return Math.round( getAverageSizePerEntry() * cacheCount ) + 100;
  }

  public long getCurrentSoftMemoryUsage()
  {
    int cacheCount = _containerCache.getSoftSize();
    return Math.round( getAverageSizePerEntry() * cacheCount ) + 100;
  }

  public double getAverageSizePerEntry()
  {
    // average computed entry size plus a fixed per-entry overhead of the cache structures
    return (double)_sumComputedEntriesMemory / Math.max( _computedValuesCount, 1 ) + 24.0 + 32.0;
  }


  /**
   * Returns the statistic of this cache
   */
  public int getGrarbageCollectedRefs()
  {
    return _containerCache.getGrarbageCollectedRefs();
  }
  /**
   * Returns the number of soft referenced values that where trimmed (dropped) from the cache.
   * If happens see {@link SoftLRUCache#getSoftSize()}.
   */
  public int getTrimmedRefs()
  {
    return _containerCache.getTrimmedRefs();
  }
  /**
   * Returns the number of replaced values, previous duplicatedValue was not garbage collected
   * before the put( key, value ) was called
   */
  public int getReplacedRefs()
  {
    return _containerCache.getReplacedRefs();
  }
  /**
   * Returns the statistic of this cache
   */
  public long getTotalComputationsCount()
  {
    return _computedValuesCount;
  }

  /**
   * Returns the statistic of this cache
   */
  public int getMissCount( String meterName )
  {
    AtomicInteger stats = _statistics.get( meterName );
    return stats == null ? 0 : stats.get();
  }

  public FileAndLineHash get( IFileInfoProvider file )
  {
    return get( file, false, "" );
  }

  /**
   * Returns {@link FileAndLineHash} for file specified via <code>info<code>.
   * 
   * @param info file info.
   * @param forceRecompute forces recalculation of the {@link FileAndLineHash}.
   * @param meterName profile meter name used for performance measurements
   * 
   * @return {@link FileAndLineHash} instance defining hash for given file.
   */
  public FileAndLineHash get( IFileInfoProvider info, boolean forceRecompute, String meterName )
  {
    String uniqueResourceName = null;
    try {
      uniqueResourceName = info.getUniqueResourceId();
    } catch( Exception e ) {
      Logger.getLogger().error( e );
    }

    // A missing resource id yields null, with nothing cached, so the failure stays visible to the
    // caller.
    if( uniqueResourceName == null ) {
      //There can be errors during getting full path. This will help to recognize them.
      return null;
    }

    FileAndLineHash value = getValueInternal( uniqueResourceName );
    long  modificationTime = info.getModificationTime();

    // A cached value is reused only while the file's modification time is unchanged and its
    // recalculation time has not yet passed.
    if( forceRecompute || value == null || shouldRecompute( value, modificationTime ) ) {

      value = computeAndCollectStats( info, meterName );
      // The recomputed value replaces any earlier entry under the same id, including unknown
      // results.
      updateValueInternal( uniqueResourceName, value );

    }

    return value;
  }

  FileAndLineHash getValueInternal( String id )
  {
    return _containerCache.getValue( id );
  }

  void updateValueInternal( String id, FileAndLineHash value )
  {
    _containerCache.updateValue( id, value );
  }

  /**
   *  Checks if values of cached <code>value</code> are up to date.
   */
  static boolean shouldRecompute( FileAndLineHash value, long modificationTime )
  {
    if( value.getModificationTime() != modificationTime ) {
      return true;
    }

    if( value.getRecalculationTime() < System.currentTimeMillis() ) {
      return true;
    }

    return false;
  }

  FileAndLineHash computeAndCollectStats( IFileInfoProvider info, String meterName )
  {
    final PerformanceMeter meter = Profiler.getDefault()
      .getMeter( getClass(), meterName.concat( ".compute" ) );
    meter.start();
    try {
      FileAndLineHash entry = computeValue( info );
      int lineCount = entry.getLineCount();
      // An unknown entry has line count -1, which lowers the line sum; entrySize treats such a
      // count as 0.
      _sumLinesCount += lineCount;
      _maxLinesCount = Math.max( _maxLinesCount, lineCount );
      _sumComputedEntriesMemory += entrySize( lineCount, _calculateLineHashes );

      // miss count stats
      AtomicInteger stats = _statistics.get( meterName );
      if( stats == null ) {
        // The HashMap is not thread safe, so concurrent misses with a new meter name can lose
        // counts.
        _statistics.put( meterName, new AtomicInteger(1) );
      } else {
        stats.incrementAndGet();
      }
      _computedValuesCount++;

      return entry;
    }
    finally {
      meter.stop();
    }
  }

  private static int entrySize( int lineCount, boolean withLines ) {
      // With 100 lines and line hashes, this gives 8 + 28 + 12 + 400 = 448 bytes.
      return 2*REF_SIZE + 28 /*FileAndLineHash object*/
            + (withLines ? 12 /* int[] object header */ + Math.max( lineCount, 0 ) * 4 : 0);
  }

  /**
   * Computes {@link FileAndLineHash} for specified <code>file<code>.
   *
   */
  protected FileAndLineHash computeValue( IFileInfoProvider info )
  {
    return FileAndLineHash.create( info, _suppressionsService, _calculateLineHashes );
  }

  private static ICommentSuppressionsService getCommentSuppressionsService( final IParasoftServiceContext context )
  {
    // Uses the first suppressions service that also computes comment suppressions, or null if
    // there is none.
    final List<ISuppressionsService> services = ServiceUtil.getServices( ISuppressionsService.class, context );
    for (final ISuppressionsService suppService : services)
    {
      if (suppService instanceof ICommentSuppressionsService)
      {
        return (ICommentSuppressionsService)suppService;
      }
    }
    return null;
  }

}
