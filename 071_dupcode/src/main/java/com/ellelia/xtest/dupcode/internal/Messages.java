/*
 * Declares public static String fields for this package's messages and hands the class to
 * NLS.initMessages in a static initializer, which runs once when the class first loads.
 */
package com.ellelia.xtest.dupcode.internal;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  public static String ANALYZING_CODE_PATTERNS;
  public static String MATCHING_CODE_PATTERNS;
  public static String COLLECTING_VIOLATIONS;
  public static String HIGH_CODE_DUPLICATION_LEVEL;

  static {
    NLS.initMessages( Messages.class );
  }

  private Messages() {
    // do nothing
  }

}
