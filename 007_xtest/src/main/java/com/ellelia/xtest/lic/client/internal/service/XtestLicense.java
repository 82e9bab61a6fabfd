/*
 * Assembles the product's LicenseDefinition from static constants. It declares one main feature as
 * the only entry in the feature list and empty current and legacy edition lists, and it passes
 * "xtest" as the identifier. createDefinition builds a new definition object on each call.
 */
package com.ellelia.xtest.lic.client.internal.service;

import com.ellelia.xtest.common.ParasoftConstants;
import com.ellelia.xtest.services.api.license.LicenseControllerInfo;
import com.ellelia.xtest.services.api.license.LicenseDefinition;
import com.ellelia.xtest.services.api.license.LicenseEdition;
import com.ellelia.xtest.services.api.license.LicenseFeature;

final class XtestLicense {

  public static LicenseDefinition createDefinition() {
    return new LicenseDefinition(
        LIC_TOOL_INFO, null,
        AVAILABLE_LICENSE_EDITIONS, LEGACY_LICENSE_EDITIONS,
        MAIN_FEATURE, ALL_FEATURES,
        "xtest", null );
  }

  private static final LicenseControllerInfo LIC_TOOL_INFO =
      new LicenseControllerInfo( "ParasoftTest", ParasoftConstants.XTEST_TOOL_NAME, 10, 6 );

  static final LicenseFeature MAIN_FEATURE =
      new LicenseFeature( "ParasoftTest", ParasoftConstants.XTEST_TOOL_NAME );

  static final LicenseFeature CLI_FEATURE =
      new LicenseFeature( "ParasoftTest Command Line Mode", "Command Line Mode" );

  static final LicenseFeature TEAM_ADMINISTRATION_FEATURE =
      new LicenseFeature( "ParasoftTest Team Administration", "Team Administration" );

  static final LicenseFeature CODE_REVIEW_FEATURE =
      new LicenseFeature( "ParasoftTest Code Review", "Code Review" );

  /**
   * MAIN_FEATURE is declared above this array, so it is already set when the array is initialized.
   * Moving the array above it would store null in the feature list.
   */
  private static final LicenseFeature[] ALL_FEATURES = {
      MAIN_FEATURE,
  };

  /**
   * Passing zero-length arrays instead of null gives callers empty edition lists.
   */
  private static final LicenseEdition[] AVAILABLE_LICENSE_EDITIONS = new LicenseEdition[0];
  private static final LicenseEdition[] LEGACY_LICENSE_EDITIONS = new LicenseEdition[0];

  private XtestLicense() {}
}
