/*
 * Declares the progress package's message strings, which have no initializer of their own; the
 * static block passes this class to initMessages once, when the class initializes.
 */
package com.ellelia.xtest.common.controller.progress;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS
{
  public static String RESULT_POSTPROCESSORS;
  public static String SCOPE;
  public static String REJECTED;
  public static String FORMAT_IN_PROGRESS;
  public static String FORMAT_IN_PROGRESS_UNKNOWN_TOTAL;

  public static String PROCESSED;
  public static String PROCESSOR_FORMAT_IN_PROGRESS_NO_INPUTS;

  static
  {
    initMessages(Messages.class);
  }

  private Messages()
  {super();}
}
