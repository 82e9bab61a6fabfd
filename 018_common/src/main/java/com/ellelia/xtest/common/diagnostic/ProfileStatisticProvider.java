package com.ellelia.xtest.common.diagnostic;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;

import java.util.Collection;

/**
 * Provides time statistics based on performance meter data.
 * @see com.ellelia.xtest.common.profiler.PerformanceMeter
 */
public class ProfileStatisticProvider implements ITimeStatProvider
  {
  
  /**
   * Represents actual data provided by this kind of provider.
   * Treates the data as single action internally, 
   * though in reality it might be sum of many parts among dfferent meters.
   */
  private final class ProfileStatisticData implements ITimeStatData
    {

    /* (non-Javadoc)
     * @see com.ellelia.xtest.common.diagnostic.ITimeStatData#getProvider()
     */
    public ITimeStatProvider getProvider()
      {
      return ProfileStatisticProvider.this;
      }
    
    /* (non-Javadoc)
     * @see com.ellelia.xtest.common.diagnostic.ITimeStatData#getTime()
     */
    public long getTime()
      {
      long lTime = 0;
      // The profiler is looked up on every call, so a profiler created later is picked up; if none
      // exists the time is 0.
      Profiler profiler = Profiler.getProfiler( _sProfiler );
      if( profiler == null ) return lTime;
      Collection<PerformanceMeter> cMeters = profiler.getAllMeters();

      for( PerformanceMeter meter : cMeters )
        {
        // Sums the total time of every meter in the profiler, so overlapping meters can count the
        // same period more than once.
        lTime += meter.getTotalTime();
        }

      return lTime;
      }
    
    }

  /**
   * Creates new instance.
   * @param sId The identifier of the provider.
   * @param sLabel The representation label of the provider.
   * @param sProfiler The id of profiler from which the values are to be taken.
   * @see com.ellelia.xtest.common.profiler.Profiler
   * @see com.ellelia.xtest.common.profiler.PerformanceMeter
   */
  public ProfileStatisticProvider( String sId, String sLabel, String sProfiler )
    {
    _sId = sId;
    _sLabel = sLabel;
    _sProfiler = sProfiler;
    }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.diagnostic.ITimeStatProvider#getId()
   */
  public String getId()
    {
    return _sId;
    }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.diagnostic.ITimeStatProvider#getLabel()
   */
  public String getLabel()
    {
    return _sLabel;
    }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.diagnostic.ITimeStatProvider#createData()
   */
  public synchronized ITimeStatData createData()
    {
    if( _data == null )
      {
      _data = new ProfileStatisticData();
      }
    return _data;
    }
  
  private final String _sId;
  private final String _sLabel;
  private final String _sProfiler;
  
  private ProfileStatisticData _data = null;
  
  }
