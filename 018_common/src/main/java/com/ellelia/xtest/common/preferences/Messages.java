/*
 * Declares localized UI strings as public static fields, which the static initializer hands to
 * NLS.initMessages when the class first loads.
 */
package com.ellelia.xtest.common.preferences;

import com.ellelia.xtest.common.nls.NLS;

/**
 * UI strings.
 */
final class Messages extends NLS {

  public static String ConfigPreferences_Name;
  public static String EnginesPreferences_Name;
  public static String GeneralPreferences_Name;
  public static String OidcPreferences_Name;
  public static String OpenAIPreferences_Name;
  public static String UserNameLocalSettingKeyName;

  static {
    // initialize resource bundle
    NLS.initMessages( Messages.class );
  }

  private Messages() {}

}
