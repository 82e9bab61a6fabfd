/*
 * Holds the strings used by the converter classes as failure descriptions and MessageFormat
 * patterns; the static block passes this class to initMessages on first load.
 */
package com.ellelia.xtest.suppressions.file.converters;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  public static String FILE_SUPPRESSION_CANNOT_CREATE_SUPPRESSION_FAILURE_DESCRIPTION;
  public static String FILE_SUPPRESSION_CANNOT_CREATE_RELATIVE_PATH;
  public static String FILE_SUPPRESSION_WRONG_VIOLATION_TYPE;

  static {
    initMessages( Messages.class );
  }

  private Messages() {
  }

}
