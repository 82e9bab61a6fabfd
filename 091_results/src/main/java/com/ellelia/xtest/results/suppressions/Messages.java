/*
 * Declares the localized strings of the suppressions package; initMessages in the static block
 * fills these public fields when the class is first loaded.
 */
package com.ellelia.xtest.results.suppressions;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Messages for com.ellelia.xtest.results.suppressions package.
 */
public final class Messages extends NLS
{


  public static String IGNORING_SUPPRESSIONS;
  public static String SUPPRESSIONS_SERVICE_UNAVAILABLE;
  public static String SUPPRESSIONS_PROCESSOR_FORMAT_IN_PROGRESS;
  public static String SUPPRESSIONS_PROCESSOR_NAME;
  public static String EQUIVALENT_SUPPRESSION_REASON;

  static {
    initMessages(Messages.class);
  }

  /**
   * Prevent creation.
   */
  private Messages()
  {
  }
}
