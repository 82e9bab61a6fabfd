/*
 * Holds this package's localized message strings as public static fields, one per message key, for
 * dialog titles and notices.
 */
package com.ellelia.xtest.common.ui.continuous;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  public static String ContinuousRunManager_DialogTitle;
  public static String ContinuousRunManager_NoEnabledEngine;
  public static String ContinuousRunManager_EngineCQANotSupported;
  public static String ContinuousRunManager_NoActiveConfig;
  public static String ContinuousRunManager_ActiveConfigNotSupported;
  public static String ContinuousRunManager_ActiveConfigWithRemarks;
  public static String ContinuousRunManager_SeeDocumentation;
  public static String ContinuousRunManager_OpenPrefsQuestion;

  public static String PublishingReportToDtp;
  public static String PublishingSourcesToDtp;

  public static String SourceControlInformation;
  static {
    // The static initializer hands the class to NLS.initMessages when the class is first loaded,
    // before any field is read.
    NLS.initMessages( Messages.class );
  }

  private Messages() {}

}
