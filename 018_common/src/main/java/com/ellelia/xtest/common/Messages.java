/*
 * Holds localized message strings as public static String fields. The initMessages call in the
 * static initializer fills them in when the class is first initialized. ParasoftConstants copies
 * several of these fields into its own static final constants, so those constants get the values
 * present once this class has been initialized.
 */
package com.ellelia.xtest.common;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  ////////////////////////////////////////////////////////////////////
  //  DO NOT REFERENCE THIS CLASS IN THE CODE - IT MUST BE PRIVATE  //
  ////////////////////////////////////////////////////////////////////

  //--------------------------------------------------------------------------//
  // Class messages
  
  public static String USeverity_Lowest;
  public static String USeverity_Low;
  public static String USeverity_Medium;
  public static String USeverity_High;
  public static String USeverity_Highest;
  public static String USeverity_Unknown;
  public static String USeverity_FullLabelFormat;
  
  public static String WizardRule_Severe_Violation;
  public static String WizardRule_Violation;
  public static String WizardRule_Possible_Violation;
  public static String WizardRule_Possible_Severe_Violation;
  public static String WizardRule_Informational;

  /**
   * ParasoftConstants reads these three fields into COMPANY_DIR_FILE_NAME, COMPANY_NAME and
   * COMPANY_QUALIFIED_IDENTIFIER. localizeCompanyName calls toLowerCase on the company name, so
   * that name must not be null.
   */
  public static String ParasoftConstants_CompanyDirFileName;
  public static String ParasoftConstants_CompanyName;
  public static String ParasoftConstants_CompanyQualifiedIdentifier;
  public static String ParasoftConstants_XtestToolName;
  public static String ParasoftConstants_UtaToolName;

  public static String SystemService_EULANotAccepted;
  public static String SystemService_EULANotAcceptedNoInstallDir;
  public static String SystemService_EULAContent;

  //--------------------------------------------------------------------------//
  // Class logic

  static {
    // This runs during class initialization, so every field above is set before another class can
    // finish reading one of them.
    initMessages(Messages.class);
  }

  /**
   * Only the static fields are used, so the class is never instantiated.
   */
  private Messages () { /* prevent from creating Messages */ }

}
