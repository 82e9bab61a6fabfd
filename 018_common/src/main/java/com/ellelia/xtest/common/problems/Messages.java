package com.ellelia.xtest.common.problems;

import com.ellelia.xtest.common.nls.NLS;

/**
 * The field names are keys for localized texts.
 */
final class Messages
  extends NLS
{
  public static String SOURCE_CONTROL_PROBLEMS;
  public static String SOURCE_CONTROL_PROBLEMS_IN_PROJECT;
  public static String SetupProblemsCollector_SetupProblemsHeading;
  public static String SetupProblemsCollector_AdditionalSetupProblems;
  public static String SetupProblemsCollector_NotPrintedSetupProblems;

  static
  {
    initMessages( Messages.class );
  }

  private Messages()
  {
    // static fields only
  }
}
