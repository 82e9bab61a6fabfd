package com.ellelia.xtest.cpp.flowanalyzer.parser;

import com.ellelia.xtest.flowanalysis.common.nls.ExternalNLS;

/**
 * Messages of the package, filled from the <code>res/messages.properties</code> bundle of the
 * package when the class loads; each field name is a key of the bundle.
 */
public final class Messages extends ExternalNLS {

  static {
    initExternalMessages( Messages.class );
  }

  private Messages() {}

  public static String BD_DATA_FILE_NON_EXISTENT_FMT;
  public static String BD_DATA_FILE_TOO_LONG_FMT;
  public static String BD_DATA_FILE_INVALID_FORMAT_VERSION_FMT;
  public static String BD_DATA_FILE_CORRUPTED_FMT;
}
