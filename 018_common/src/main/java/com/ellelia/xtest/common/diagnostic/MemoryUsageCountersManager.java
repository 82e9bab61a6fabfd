package com.ellelia.xtest.common.diagnostic;

/**
 * Uses extended memory statistics to measure min/max/avg memory usage for each memory statistic provided
 * by extended memory statistics.
 */
public class MemoryUsageCountersManager implements IMemoryUsageListener
  {
  /**
   * Creates counters manager and use it to calculate min,max and total memory usage.
   * @param memStatsProvider extended memory statistics provider.
   * @see com.ellelia.xtest.common.diagnostic.UStatistics#addMemoryUsageListener(com.ellelia.xtest.common.diagnostic.IMemoryUsageListener)
   */
  public MemoryUsageCountersManager( IMemoryStatsProvider memStatsProvider )
    {
    // The provider must not be null and must return at least as many ids here as in later calls,
    // because the counter array is sized only once.
    _memStatsProvider = memStatsProvider;
    String[] asIds = _memStatsProvider.getMemoryStatsIds();
    _aMemoryCounters = new MinMaxAvgCounter[asIds.length];
    for( int i = 0; i < asIds.length; ++i )
      {
      // Every counter shares one category and is named by its statistic id, so counters line up
      // with the ids by index.
      _aMemoryCounters[i] = new MinMaxAvgCounter( "MAX_MEM_USAGE", asIds[i] );
      }
    }

  public void reportMemoryUsage()
    {
    // Ids are fetched again on each report and matched to counters by index. If the provider
    // returns more ids than at construction, this throws ArrayIndexOutOfBoundsException.
    String[] asIds = _memStatsProvider.getMemoryStatsIds();
    for( int i = 0; i < asIds.length; ++i )
      {
      // Narrowing to int is safe for megabyte values. An unknown id gives -1, which the counter
      // logs and ignores.
      int nValue = (int)_memStatsProvider.getMemoryUsage( asIds[i] );
      _aMemoryCounters[i].next( nValue );
      }
    }

  /**
   * Gets memory usage statistics provider.
   * @return memory usgae statistics provider associated with this memory usage counters.
   */
  public IMemoryStatsProvider getMemoryStatisticsProvider()
    {
    return _memStatsProvider;
    }

  /**
   * Gets memory usage counters.
   * <p>
   * The users of this method are supposed to treat returned counters array
   * as the set of constants and should not modify it.
   * @return memory usage counters.
   */
  public MinMaxAvgCounter[] getMemUsageCounters()
    {
    return _aMemoryCounters;
    }

  private final IMemoryStatsProvider _memStatsProvider;
  private final MinMaxAvgCounter[] _aMemoryCounters;

  }
