/*
 * Supplies the localized strings for the support preference page. The static block passes the
 * class to NLS.initMessages, and the page reads the public static fields as dialog titles,
 * messages, labels and tooltips.
 */
package com.ellelia.xtest.techsupport.ui;

import com.ellelia.xtest.common.nls.NLS;

public final class Messages extends NLS {

  private Messages() {}

  /**
   * The field names are part of the lookup, so renaming one detaches it from its text.
   */
  public static String TechSupportPreferencePage_ArchivesDirectory;
  public static String TechSupportPreferencePage_CreateOnExit;
  public static String TechSupportPreferencePage_CustomLocations;
  public static String TechSupportPreferencePage_EnableTechsupport;
  public static String TechSupportPreferencePage_OptionalItems;

  public static String TechSupportPreferencePage_CreatePackage;
  public static String TechSupportPreferencePage_Explore;
  public static String TechSupportPreferencePage_ExploreTooltip;
  public static String TechSupportPreferencePage_SaveChangesFirst;
  public static String TechSupportPreferencePage_NewPackageTitle;
  public static String TechSupportPreferencePage_NewPackageFailed;
  public static String TechSupportPreferencePage_NewPackageCreated;
  public static String TechSupportPreferencePage_ExploreDialogTitle;
  public static String TechSupportPreferencePage_ExploreDialogMessage;

  static {
    // Static field reads trigger class initialization, so this has run before any caller reads a
    // field.
    NLS.initMessages(Messages.class);
  }

}
