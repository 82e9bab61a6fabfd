package com.ellelia.xtest.common.ui.configs.web;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Localized texts of this package, filled into the static fields by name when the class loads.
 */
public final class Messages extends NLS {

  static {
    NLS.initMessages( Messages.class );
  }

  private Messages() {
  }

  public static String TCWebEditorServerChecker_SuccessfullyConnectedToTCEditorTheTCShouldNowBeOpeningInYourBrowser;
  public static String TCWebEditorServerChecker_ThereWasAProblemWhileConnectingToTC;
}
