package com.ellelia.xtest.results.coverage;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Message bundle for the coverage plugin.
 */
public final class Messages extends NLS {
  static {
    // initialize resource bundle
    NLS.initMessages( Messages.class );
  }

  /**
   * Filled by NLS.initMessages from the bundle; receives two arguments, the total coverage count
   * and the current info count.
   */
  public static String COVERAGE_PROCESSOR_FORMAT_IN_PROGRESS;
  public static String COVERAGE_PROCESSOR_NAME;
  public static String ERROR_DURING_COLLECTING_COVERAGE;

  /**
   * Private constructor to prevent instantiation.
   */
  private Messages() {}
}
