/*
 * Holds license message strings as public static fields; the static initializer passes this class
 * to initExternalMessages before any field is read.
 */
package com.ellelia.xtest.flowanalysis.license;

import com.ellelia.xtest.flowanalysis.common.nls.ExternalNLS;

/**
 * License messages.
 */
public final class Messages extends ExternalNLS {
  static {
    // initialize resource bundle
    initExternalMessages(Messages.class);
  }

  private Messages() {
    // prevents instantiation
  }

  /**
   * Formatted with the analyzer name as its only argument.
   */
  public static String FA_RULES_NOT_LICENSED;

  public static String FA_DATA_NOT_LICENSED;

  public static String FA_NOT_LICENSED_SETUP_PROBLEM;

}
