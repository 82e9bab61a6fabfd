/*
 * Declares static message strings for the source control processor; the static initializer passes
 * the class to NLS.initMessages before any field is read.
 */
package com.ellelia.xtest.results.sourcecontrol;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  public static String SOURCE_CONTROL_SERVICE_UNAVAILABLE;    
  public static String SOURCE_CONTROL_PROBLEM;
  
  public static String SOURCE_CONTROL_SERVICE_DISABLED;
  
  public static String SOURCE_CONTROL_PROCESSOR_NAME;

  static {
    NLS.initMessages( Messages.class );
  }

  private Messages(){}
}
