package com.ellelia.xtest.common.parallel;

import com.ellelia.xtest.common.preferences.IPreferences;

/**
 * Preferences used to configure parallel executions (parallel jobs limit, memory limit etc.).
 * 
 */
public interface IParallelPreferences extends IPreferences {

  /** Key used by preference service to identify this preferences implementation */
  public static final String PREFERENCES_ID = "parallel.preferences.id";

  /**
   * Get number of threads for parallel execution.
   * <p>
   * It may return value of a currently executed local scope when executed in
   * context of service without local scope support.
   */
  public int getMaxThreadsCount();

  /**
   * Returns free memory limit (percent) instead of using it to log warning if allocated
   * memory is more than provided value and use it to limit number of parallel jobs if diagnostics is not
   * commited. For <tt>0</tt> return value warning and memory limit will be inactive as well as
   * no free memory check on object allocations will be made.
   * <p>
   * It may return value of a currently executed local scope when executed in
   * context of service without local scope support.
   * 
   * @return Percent of available memory which should be available at the moment when new object is
   * allocated by any thread. Possible values are from 0 to 100.
   */
  public int getFreeMemoryLimit();

}
