package com.ellelia.jtest.analyzer;

import com.ellelia.xtest.common.parallel.IParallelPreferences;

/**
 * Settings of the analyzers computed from the preferences.
 */
public final class PreferencesUtil {

  private PreferencesUtil() {}

  /**
   * Number of the inputs processed together in one group. With parallel processing the inputs are
   * spread over the threads, so a group is not bigger than the share of one thread.
   *
   * @param simultaneousLimit the configured limit of a group
   * @param testablesAmount number of the inputs
   * @param bParallel <code>true</code> if the groups are processed in parallel
   * @param preferences parallel processing preferences, may be <code>null</code>
   * @return the size of a group, at least 1
   */
  public static int calculateGroupProcessingLimit( int simultaneousLimit, int testablesAmount, boolean bParallel,
                                                   IParallelPreferences preferences ) {
    // A non-positive simultaneousLimit counts as no limit when parallel; otherwise the result is
    // 1.
    int limit = simultaneousLimit;
    // With no inputs the share would be 0, so the configured limit is kept.
    if( bParallel && testablesAmount > 0 ) {
      // Without preferences, the thread count is the number of available processors.
      int threads = preferences != null ? preferences.getMaxThreadsCount() : Runtime.getRuntime().availableProcessors();
      // With one thread there is nothing to spread, and the limit stays as configured.
      if( threads > 1 ) {
        // Rounds up, so every input gets a group. For example, 10 inputs on 4 threads give
        // (10+3)/4 = 3. Limit 5 then gives 3, and limit 0 gives 3.
        int share = (testablesAmount + threads - 1) / threads;
        limit = limit > 0 ? Math.min( limit, share ) : share;
      }
    }
    return Math.max( 1, limit );
  }
}
