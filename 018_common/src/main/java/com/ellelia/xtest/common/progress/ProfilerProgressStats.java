/*
 * Reports total time as the sum of every meter's total time in each profiler named by the given
 * ids; the profilers are looked up once, at construction.
 */
package com.ellelia.xtest.common.progress;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Progress stats whose total time is the sum of all meters of the given profilers.
 */
public class ProfilerProgressStats extends AbstractProgressStats {

  public ProfilerProgressStats( String... profilerIds ) {
    // A duplicate id adds the same profiler twice, so its time counts twice; no ids gives a total
    // of 0.
    for( String profilerId : profilerIds ) {
      _profilers.add( Profiler.getProfiler( profilerId ) );
    }
  }

  public long getTotalTime() {
    long result = 0;
    for( Profiler profiler : _profilers ) {
      result += getTotalTime( profiler );
    }
    return result;
  }

  private static long getTotalTime(Profiler profiler) {
    // Meters are read on each call, so meters added after construction are included.
    Collection<PerformanceMeter> allMeters = profiler.getAllMeters();

    long total = 0;
    for( PerformanceMeter performanceMeter : allMeters ) {
      total += performanceMeter.getTotalTime();
    }
    return total;
  }

  private final List<Profiler> _profilers = new ArrayList<Profiler>();
}
