package com.ellelia.xtest.cpp.util.config;

import com.ellelia.xtest.cpp.util.nls.NLS;

/**
 * Messages file definition.
 */
@SuppressWarnings("nls")
public class Messages extends NLS {

  public static String OriginTrackingProperties_PROPERTIES_FROM_OTHER_SOURCES;
  public static String OriginTrackingProperties_PROPERTIES_FROM;
  public static String UCodeParsingProblems_OVERRIDE_CODE_PARSING_PROBLEM_REPORT;
  public static String UCodeParsingProblems_OVERRIDE_CODE_PARSING_PROBLEM_BREAK;
  

  /*
   * Side effect: initializes static part.
   */
  static {
    // Must run before any message field is read; the public static fields stay null until
    // initMessages fills them.
    initMessages( Messages.class );
  }

  /*
   * To be not instantiated.
   */
  private Messages() {
    //do nothing
  }
}
