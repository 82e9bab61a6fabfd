/*
 * Declares this package's message strings; the static block passes this class to initMessages
 * once, when the class initializes.
 */
package com.ellelia.xtest.common.controller;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS
{
  public static String FOUND_VIOLATIONS_ON_ANALYZED_INPUTS;
  public static String VIOLATION_ON_ANALYZED;
  public static String VIOLATIONS_ON_ANALYZED;
  
  static
  {
    initMessages(Messages.class);
  }
  private Messages(){}
}
