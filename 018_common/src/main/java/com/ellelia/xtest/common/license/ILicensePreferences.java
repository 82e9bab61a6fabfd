package com.ellelia.xtest.common.license;

import com.ellelia.xtest.common.preferences.IPreferences;

/**
 * License preferences (license type, local password, network license settings).
 */
public interface ILicensePreferences extends IPreferences {

  /**
   * Id of the license preferences, distinct from the network advanced preferences id.
   */
  String PREFERENCES_ID = "license.preferences.id";
}
