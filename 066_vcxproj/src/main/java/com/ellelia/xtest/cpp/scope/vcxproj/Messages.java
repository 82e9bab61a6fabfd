/*
 * Holds the localized message texts for the vcxproj scope code as public static String fields. The
 * static block hands the class to NLS.initMessages when the class loads, and the private
 * constructor blocks instances.
 */
package com.ellelia.xtest.cpp.scope.vcxproj;

import com.ellelia.xtest.cpp.util.nls.NLS;

public class Messages extends NLS {

  public static String VCXProjScopeComputer_COLLECTING_BUILD_DATA_FROM;
  public static String VCXProjHandler_USE_CONFIGURATION_AND_PLATFORM;
  public static String VCXProjHandler_INVALID_PROJECT_CONFIGURATION;
  public static String VCXProjHandler_SETTING_COMPILER_TO;
  public static String VCXProjHandler_NON_EXISTING_VCXPROJ_FILE;
  public static String VCXProjHandler_MISSING_PROPERTY_SHEET_FILE;

  static {
    // initialize resource bundle
    NLS.initMessages(Messages.class);
  }

  private Messages() {
    // Prevents this class from being instantiated
  }
}
