/*
 * Holds message strings as public static fields, which the static initializer passes to
 * initMessages before any field is read.
 */
package com.ellelia.xtest.reports.internal.snapshot;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  public static String REFERENCE_REPORT_FILE_PROBLEM;
  public static String REFERENCE_REPORT_FILE_NOT_EXISTS;
  public static String REFERENCE_REPORT_NOT_LOADED;
  public static String REFERENCE_REPORT_LOADED;

  static {
    initMessages(Messages.class);
  }

  private Messages() {}
}
