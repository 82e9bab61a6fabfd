package com.ellelia.xtest.common.ui.startup;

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

  public static String EULA_ACCEPT_RADIO_BUTTON;
  public static String EULA_CONTINUE_LABEL;
  public static String EULA_DECLINE_DIALOG_MESSAGE;
  public static String EULA_DECLINE_RADIO_BUTTON;
  public static String EULA_DIALOG_TITLE;
  public static String EULA_LICENSE_INFO;
  public static String STARTUP_JOB_NAME;
  public static String TELEMETRY_QUESTION_CHECKBOX_LABEL;
  public static String TELEMETRY_QUESTION_LABEL1;
  public static String TELEMETRY_QUESTION_LABEL2;
  public static String TELEMETRY_QUESTION_MAIN_TITLE;
}
