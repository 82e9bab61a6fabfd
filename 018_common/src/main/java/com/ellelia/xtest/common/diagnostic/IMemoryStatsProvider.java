package com.ellelia.xtest.common.diagnostic;

/**
 * Provides information about memory usage.  Implement this interface to
 * add your own memory statistics.
 */
public interface IMemoryStatsProvider
  {
  /**
   * Gets memory usage statistics identifiers supported by this
   * implementation.  The identifier is the kind of memory usage statistic that
   * will be accepted by <code>getMemoryUsage</code> and
   * <code>getMemoryStatLabel</code>.
   * <p>
   * The users of this method are supposed to treat returned identifiers
   * array as the set of constants and should not modify it.
   *
   * @return the array of supported memory statistics identifiers.
   *
   * @see #getMemoryStatLabel(String)
   * @see #getMemoryUsage(String)
   */
  public String[] getMemoryStatsIds();

  /**
   * Gets the label for supported memory statistic identifier specified as an
   * argument.
   * @param sId memory statistics identifier.
   * @return sId statistics label or <code>null</code> if unknown id is given.
   */
  public String getMemoryStatLabel( String sId );

  /**
   * Gets the memory statistic on supported memory identifiers specified as
   * an argument.
   * @param sId memory statistics identifier.
   * @return requested memory statistics value.
   */
  public long getMemoryUsage( String sId );
  }
