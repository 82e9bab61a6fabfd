package com.ellelia.xtest.common.diagnostic;

/**
 * The vary basic implementation; provides standard Java memory stats:
 * <ul>
 * <li>Usage, i.e. the currently used memory.</li> 
 * <li>Total, i.e. size of memory allocated at the moment.</li>
 * <li>Max, i.e. the maximum amount of memory JVM is capable to allocate for this application.</li>
 * </ul> 
 */
public class JavaMemoryStatsProvider implements IMemoryStatsProvider
  {
  
  private static final String JVM_CURRENT_MEM_LABEL = "Usage";
  private static final String JVM_TOTAL_MEM_LABEL = "Total";
  private static final String JVM_MAX_MEM_LABEL = "Max";

  private static final String JVM_CURRENT_MEM_ID = "jvm_current_mem";
  private static final String JVM_TOTAL_MEM_ID = "jvm_total_mem";
  private static final String JVM_MAX_MEM_ID = "jvm_max_mem";
  
  /**
   * Order here fixes the order of counters built by MemoryUsageCountersManager; the same array
   * instance is returned to every caller.
   */
  private static final String[] MEMORY_USAGE_TYPES = new String[]{JVM_CURRENT_MEM_ID, JVM_TOTAL_MEM_ID, JVM_MAX_MEM_ID};

  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.diagnostic.IMemoryStatsProvider#getMemoryStatsIds()
   */
  public String[] getMemoryStatsIds()
    {
    return MEMORY_USAGE_TYPES;
    }
  
  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.diagnostic.IMemoryStatsProvider#getMemoryStatLabel(java.lang.String)
   */
  public String getMemoryStatLabel( String sId )
    {
    // Unknown or null ids fall through to a warning and a null label.
    if( JVM_CURRENT_MEM_ID.equals( sId ) )
      {
      return JVM_CURRENT_MEM_LABEL;
      }
    else if( JVM_TOTAL_MEM_ID.equals( sId ) )
      {
      return JVM_TOTAL_MEM_LABEL;
      }
    else if( JVM_MAX_MEM_ID.equals( sId ) )
      {
      return JVM_MAX_MEM_LABEL;
      }    
    Logger.getLogger().warn( "Unknow memory statistics identifier: " + sId );
    return null;    
    }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.diagnostic.IMemoryStatsProvider#getMemoryUsage(java.lang.String)
   */
  public long getMemoryUsage( String sId )
    {
    // Values are reported in decimal megabytes; an unknown id logs a warning and returns -1, which
    // MinMaxAvgCounter rejects as a negative sample.
    if( JVM_CURRENT_MEM_ID.equals( sId ) )
      {
      return toMegabytes( UStatistics.getCurrentUsedMemory() );
      }
    else if( JVM_TOTAL_MEM_ID.equals( sId ) )
      {
      return toMegabytes( UStatistics.getTotalMemory() );
      }
    else if( JVM_MAX_MEM_ID.equals( sId ) )
      {
      return toMegabytes( UStatistics.getMaxMemory() );
      }
    Logger.getLogger().warn( "Unknow memory statistics identifier: " + sId );
    return -1;
    }
  
  /**
   * Uses the decimal megabyte, 10^6 bytes, not 2^20. For example, 256,000,000 bytes gives 256. The
   * float product loses precision for very large byte counts.
   */
  private static long toMegabytes( long lBytes )
    {
    return Math.round( 1E-6f * lBytes );
    }
  
  }

/* EOF */
