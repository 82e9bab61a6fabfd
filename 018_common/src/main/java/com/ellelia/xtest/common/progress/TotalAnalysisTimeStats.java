/*
 * Reports total analysis time, preferring a value stored in the service context under
 * TOTAL_ANALYSIS_TIME and otherwise measuring the milliseconds elapsed since the given start time.
 */
package com.ellelia.xtest.common.progress;

import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class TotalAnalysisTimeStats extends AbstractProgressStats{

  private final IParasoftServiceContext _context;
  private long _lStartTime = 0;
  
  public TotalAnalysisTimeStats(long startTime, IParasoftServiceContext context) {
    super("");
    _lStartTime = startTime;
    _context = context;
  }

  @Override
  public long getTotalTime() {
    // The stored value must be a Long; any other type fails the cast.
    Long contextDataTotalTime = (Long) ServiceContextLocalData.getContextData( _context, TOTAL_ANALYSIS_TIME );
    if( contextDataTotalTime != null ) {
      return contextDataTotalTime;
    }
    
    return System.currentTimeMillis() - _lStartTime;
  }

  public static String TOTAL_ANALYSIS_TIME = "TOTAL_ANALYSIS_TIME";
}
