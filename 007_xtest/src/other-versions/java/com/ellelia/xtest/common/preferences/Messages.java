package com.ellelia.xtest.common.preferences;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Localized messages for 'com.ellelia.xtest.common.preferences' package.
 */
final class Messages extends NLS
{
  // Names of the preference pages
  public static String ConfigPreferences_Name;
  public static String EnginesPreferences_Name;
  public static String GeneralPreferences_Name;
  public static String OidcPreferences_Name;
  public static String OpenAIPreferences_Name;

  static {
    // Fills the static fields from the message bundle when the class first loads.
    NLS.initMessages( Messages.class );
  }

  private Messages() {/* prevent instantiation */}
}
