/*
 * Holds the localized SCM service messages as public static strings, which the static block passes
 * to initMessages so they are set before any caller reads them.
 */
package com.ellelia.xtest.scontrol.internal.api;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  //
  // Message string constants.
  //
  public static String SCMService_LicenseDisabled;
  public static String SCMService_SourceControlDisabled1;
  public static String SCMService_SourceControlDisabled2;
  public static String SCMService_CannotRecognizeRepository;

  //
  // Initialize message strings.
  //
  static {
    initMessages( Messages.class );
  }

  private Messages() {
    // prevent instantiation
  }
}
