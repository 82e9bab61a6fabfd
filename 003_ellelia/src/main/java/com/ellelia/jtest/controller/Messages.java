/*
 * Holds the controller's message texts as public static, non-final String fields, so they can be
 * assigned when the class loads and the static block passes the class to NLS.initMessages. The
 * private constructor prevents instances.
 */
package com.ellelia.jtest.controller;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS
{
  public static String Controller_COMMAND_LINE;
  public static String Controller_COMPUTING_CONTEXT;
  public static String Controller_EMPTY_SCOPE;
  public static String Controller_SKIPPED_PROJECTS;
  public static String Controller_ENABLED_ANALYZER__FORMAT;
  public static String Controller_ERROR_COLON;
  public static String Controller_EXCEPTION_IN_CONTROLLER;  
  public static String Controller_CONFIGURATION__FORMAT;
  public static String Controller_FINALIZING_REPORTERS;
  public static String Controller_NUMBER_OF_EXCLUDED_ELEMENTS__FORMAT;
  public static String Controller_NUMBER_OF_EXCLUDED_ELEMENTS_PREANALYSIS__FORMAT;
  public static String Controller_INVALID_FORMAT_FILTER;

  static
  {
    NLS.initMessages(Messages.class);
  }

  private Messages()
  {
  }
}
