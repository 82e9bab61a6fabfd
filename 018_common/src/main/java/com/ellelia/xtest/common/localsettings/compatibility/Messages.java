/*
 * Holds the localized console and adjustment messages for this package; the static block has
 * NLS.initMessages fill the public fields when the class is first used.
 */
package com.ellelia.xtest.common.localsettings.compatibility;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS
{
  static {
    initMessages( Messages.class );
  }
  private Messages()
  {
  }

  public static String LocalSettingsCompatibilityUtil_RemovePrefix;
  public static String LocalSettingsCompatibilityUtil_UpgradingKeys;
  public static String LocalSettingsCompatibilityUtil_UpgradeKeyPresent;
  public static String LocalSettingsCompatibilityUtil_KeysToAdjust;
  public static String LocalSettingsCompatibilityUtil_KeysWithDeprecatedPrefixes;
  public static String LocalSettingsCompatibilityUtil_KeysNotSupported;

}
