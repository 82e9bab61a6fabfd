/*
 * Builds the license definition for the product: a fixed set of license features, four editions
 * that each bundle a subset of them, and a schema that can strip features before the definition is
 * built. createLicenseDefinition passes the full feature list and each edition's list through
 * getFeatures. For the Standard schema or null, getFeatures returns the array unchanged; otherwise
 * it keeps only the features isFeatureAllowed accepts. All feature and edition data are static
 * constants, so every call rebuilds the editions from the same shared arrays.
 */
package com.ellelia.jtest.license;

import com.ellelia.xtest.services.api.license.LicenseControllerInfo;
import com.ellelia.xtest.services.api.license.LicenseDefinition;
import com.ellelia.xtest.services.api.license.LicenseEdition;
import com.ellelia.xtest.services.api.license.LicenseFeature;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines license features used in Jtest
 */
public final class JtestLicense {

  /**
   * The major and minor numbers are passed only to the LicenseControllerInfo below, along with the
   * application key and name.
   */
  private static final int LIC_MAJOR_VER = 10;
  private static final int LIC_MINOR_VER = 6;
  /**
   * Used both as the main feature key and as the prefix of every other feature key, so changing it
   * renames all of them.
   */
  private static final String APP_KEY = "jtest!";
  private static final String APP_NAME = "Jtest";

  private static final LicenseControllerInfo LIC_TOOL_INFO =
      new LicenseControllerInfo(APP_KEY, APP_NAME, LIC_MAJOR_VER, LIC_MINOR_VER);

  ///////////////////////////////////////////
  // Tools and features

  public static final LicenseFeature MAIN_FEATURE = new LicenseFeature(APP_KEY, APP_NAME);

  /**
   * Each feature's key is the application key plus a suffix, and its display name is given
   * separately. Here the display name Static Analysis differs from the key suffix Coding
   * Standards.
   */
  static final LicenseFeature STANDARDS_FEATURE =
      new LicenseFeature(APP_KEY + " Coding Standards", "Static Analysis");
  static final LicenseFeature FLOW_ANALYSIS_FEATURE =
      new LicenseFeature(APP_KEY + " Flow Analysis", "Flow Analysis");
  static final LicenseFeature AUTOMATION_FEATURE =
      new LicenseFeature(APP_KEY + " Automation", "Automation");
  static final LicenseFeature UNIT_TEST_FEATURE =
      new LicenseFeature(APP_KEY + " Unit Test", "Unit Test");
  static final LicenseFeature COVERAGE_FEATURE =
      new LicenseFeature(APP_KEY + " Coverage", "Coverage");
  static final LicenseFeature DESKTOP_CMDLINE_FEATURE =
      new LicenseFeature(APP_KEY + " Desktop Command Line", "Desktop Command Line");
  static final LicenseFeature DTP_PUBLISH_FEATURE =
      new LicenseFeature(APP_KEY + " DTP Publish", "DTP Publish");
  static final LicenseFeature UT_BULK_CREATION_FEATURE =
      new LicenseFeature(APP_KEY + " Unit Test Bulk Creation", "Unit Test Bulk Creation");
  static final LicenseFeature UT_SPRING_FEATURE =
      new LicenseFeature(APP_KEY + " Unit Test Spring Framework", "Unit Test Spring Framework");
  static final LicenseFeature CBT_FEATURE =
      new LicenseFeature(APP_KEY + " Test Impact Analysis", "Test Impact Analysis");

  // Rule sets
  static final LicenseFeature OWASP_RULES_FEATURE =
      new LicenseFeature(APP_KEY + " OWASP Rules", "OWASP Rules");
  static final LicenseFeature CWE_RULES_FEATURE =
      new LicenseFeature(APP_KEY + " CWE Rules", "CWE Rules");
  static final LicenseFeature PCI_DSS_RULES_FEATURE =
      new LicenseFeature(APP_KEY + " PCI DSS Rules", "PCI DSS Rules");
  static final LicenseFeature DISA_STIG_RULES_FEATURE =
      new LicenseFeature(APP_KEY + " DISA STIG Rules", "DISA STIG Rules");
  static final LicenseFeature SECURITY_RULES_FEATURE =
      new LicenseFeature(APP_KEY + " Security Rules", "Security Rules");

  // LLM integration feature
  static final LicenseFeature LLM_INTEGRATION =
      new LicenseFeature(APP_KEY + " LLM Integration", "LLM Integration");

  // UT Tiers
  static final LicenseFeature UT_TIER_1_FEATURE =
      new LicenseFeature(APP_KEY + " Unit Test Tier 1", "Unit Test Tier 1");
  /**
   * The tier features are matched by identity in isFeatureAllowed, so a new tier must also be
   * added there if NoUTA should remove it.
   */
  static final LicenseFeature UT_TIER_2_FEATURE =
      new LicenseFeature(APP_KEY + " Unit Test Tier 2", "Unit Test Tier 2");
  static final LicenseFeature UT_TIER_3_FEATURE =
      new LicenseFeature(APP_KEY + " Unit Test Tier 3", "Unit Test Tier 3");
  static final LicenseFeature UT_TIER_4_FEATURE =
      new LicenseFeature(APP_KEY + " Unit Test Tier 4", "Unit Test Tier 4");

  /**
   * Desktop Edition
   */
  private static final String DESKTOP_EDITION_KEY = "desktop_edition";
  /**
   * Each edition key is paired with a display name. The two server keys are shown with Automation
   * names.
   */
  private static final String DESKTOP_EDITION_NAME = "Desktop Edition";

  /**
   * Desktop Compliance Edition
   */
  private static final String DESKTOP_COMPLIANCE_EDITION_KEY = "desktop_compliance_edition";
  private static final String DESKTOP_COMPLIANCE_EDITION_NAME = "Desktop Compliance Edition";

  /**
   * Server Edition
   */
  private static final String SERVER_EDITION_KEY = "server_edition";
  private static final String SERVER_EDITION_NAME = "Automation Edition";

  /**
   * Server Compliance Edition
   */
  private static final String SERVER_COMPLIANCE_EDITION_KEY = "server_compliance_edition";
  private static final String SERVER_COMPLIANCE_EDITION_NAME = "Automation Compliance Edition";

  /**
   * Defines legacy Jtest editions.
   */
  private static final LicenseEdition[] LEGACY_LICENSE_EDITIONS = new LicenseEdition[] {};

  // all
  private static final LicenseFeature[] _ALL_FEATURES =
      new LicenseFeature[] {MAIN_FEATURE, UNIT_TEST_FEATURE, STANDARDS_FEATURE, COVERAGE_FEATURE,
          FLOW_ANALYSIS_FEATURE, CBT_FEATURE, SECURITY_RULES_FEATURE, UT_SPRING_FEATURE,
          CWE_RULES_FEATURE, UT_BULK_CREATION_FEATURE, OWASP_RULES_FEATURE, UT_TIER_1_FEATURE,
          PCI_DSS_RULES_FEATURE, UT_TIER_2_FEATURE, DISA_STIG_RULES_FEATURE, UT_TIER_3_FEATURE,
          DTP_PUBLISH_FEATURE, UT_TIER_4_FEATURE, AUTOMATION_FEATURE, DESKTOP_CMDLINE_FEATURE,
          LLM_INTEGRATION};

  // desktop
  private static final LicenseFeature[] _DESKTOP_FEATURES = new LicenseFeature[] { //
      MAIN_FEATURE, //
      STANDARDS_FEATURE, //
      COVERAGE_FEATURE, //
      UNIT_TEST_FEATURE, //
      CBT_FEATURE, //
      UT_BULK_CREATION_FEATURE, //
      UT_TIER_1_FEATURE, //
      UT_TIER_2_FEATURE, //
      UT_TIER_3_FEATURE, //
      UT_TIER_4_FEATURE, //
      UT_SPRING_FEATURE}; //

  // desktop compl
  private static final LicenseFeature[] _DESKTOP_COMPLIANCE_FEATURES = new LicenseFeature[] { //
      MAIN_FEATURE, //
      STANDARDS_FEATURE, //
      COVERAGE_FEATURE, //
      FLOW_ANALYSIS_FEATURE, //
      UNIT_TEST_FEATURE, //
      CBT_FEATURE, //
      UT_BULK_CREATION_FEATURE, //
      UT_TIER_1_FEATURE, //
      UT_TIER_2_FEATURE, //
      UT_TIER_3_FEATURE, //
      UT_TIER_4_FEATURE, //
      UT_SPRING_FEATURE, //
      SECURITY_RULES_FEATURE, //
      OWASP_RULES_FEATURE, //
      CWE_RULES_FEATURE, //
      PCI_DSS_RULES_FEATURE, //
      DISA_STIG_RULES_FEATURE}; //

  // server
  private static final LicenseFeature[] _SERVER_FEATURES = new LicenseFeature[] {MAIN_FEATURE,
      AUTOMATION_FEATURE, STANDARDS_FEATURE, COVERAGE_FEATURE, DTP_PUBLISH_FEATURE,
      FLOW_ANALYSIS_FEATURE, UNIT_TEST_FEATURE, CBT_FEATURE};

  // server compl
  private static final LicenseFeature[] _SERVER_COMPLIANCE_FEATURES = new LicenseFeature[] { //
      MAIN_FEATURE, //
      AUTOMATION_FEATURE, //
      STANDARDS_FEATURE, //
      COVERAGE_FEATURE, //
      DTP_PUBLISH_FEATURE, //
      FLOW_ANALYSIS_FEATURE, //
      UNIT_TEST_FEATURE, //
      CBT_FEATURE, //
      SECURITY_RULES_FEATURE, //
      OWASP_RULES_FEATURE, //
      CWE_RULES_FEATURE, //
      PCI_DSS_RULES_FEATURE, //
      DISA_STIG_RULES_FEATURE}; //

  // unused field kept as a workaround for unmatched coverage data
  private static final Object UNMATCHED_COV_WORKAROUND = new Object();

  private JtestLicense() {
    // prevents building the instances
  }

  public static LicenseDefinition createLicenseDefinition(ELicenseSchema eSchema) {
    // The full list also goes through the filter: _ALL_FEATURES holds 21 features, and 14 of them
    // remain under NoUTA.
    LicenseFeature[] features = getFeatures(_ALL_FEATURES, eSchema);
    // The desktop edition lists 11 features. Under NoUTA it keeps 4 (main, standards, coverage and
    // unit test), because the other 7 are exactly the ones NoUTA excludes.
    LicenseEdition desktopEdition =
        new LicenseEdition(DESKTOP_EDITION_KEY, DESKTOP_EDITION_NAME,
            getFeatures(_DESKTOP_FEATURES, eSchema));
    LicenseEdition desktopComplianceEdition =
        new LicenseEdition(DESKTOP_COMPLIANCE_EDITION_KEY, DESKTOP_COMPLIANCE_EDITION_NAME,
            getFeatures(_DESKTOP_COMPLIANCE_FEATURES, eSchema));
    // The server edition lists 8 features, and only CBT is removed under NoUTA, which leaves 7.
    LicenseEdition serverEdition =
        new LicenseEdition(SERVER_EDITION_KEY, SERVER_EDITION_NAME,
            getFeatures(_SERVER_FEATURES, eSchema));
    LicenseEdition serverComplianceEdition =
        new LicenseEdition(SERVER_COMPLIANCE_EDITION_KEY, SERVER_COMPLIANCE_EDITION_NAME,
            getFeatures(_SERVER_COMPLIANCE_FEATURES, eSchema));
    // Editions are passed in this fixed order: desktop, desktop compliance, server, server
    // compliance.
    LicenseEdition[] editions =
        new LicenseEdition[] {desktopEdition, desktopComplianceEdition, serverEdition,
            serverComplianceEdition};

    // The tool info, the editions, the empty legacy editions array, the main feature and the
    // filtered full list are passed in. The two nulls and the jtest string go to parameters whose
    // meaning LicenseDefinition defines.
    return new LicenseDefinition(LIC_TOOL_INFO, null, editions, LEGACY_LICENSE_EDITIONS,
        MAIN_FEATURE, features, "jtest", null);
  }

  private static LicenseFeature[] getFeatures(LicenseFeature[] aFeatures, ELicenseSchema eSchema) {
    // The Standard and null cases return the shared static array itself, not a copy. A caller that
    // writes into the returned array therefore changes it for every later definition.
    if (eSchema == null || eSchema == ELicenseSchema.Standard) {
      return aFeatures;
    }

    // Other schemas copy the accepted features into a new array and keep their original order.
    List<LicenseFeature> cLicenseFeatures = new ArrayList<>();
    for (LicenseFeature feature : aFeatures) {
      boolean bAllowed = isFeatureAllowed(eSchema, feature);
      if (bAllowed) {
        cLicenseFeatures.add(feature);
      }
    }
    return cLicenseFeatures.toArray(new LicenseFeature[cLicenseFeatures.size()]);
  }

  private static boolean isFeatureAllowed(ELicenseSchema eSchema, LicenseFeature feature) {
    // Features are compared by reference, which works because each feature is a single static
    // instance. Any schema without a case, and any feature not listed, falls through to true.
    switch (eSchema) {
      case NoUTA:
        // NoUTA removes seven features: bulk creation, Spring, test impact analysis and all four
        // unit test tiers. The base unit test feature stays.
        return feature != UT_BULK_CREATION_FEATURE //
            && feature != UT_SPRING_FEATURE //
            && feature != CBT_FEATURE //
            && feature != UT_TIER_1_FEATURE //
            && feature != UT_TIER_2_FEATURE //
            && feature != UT_TIER_3_FEATURE //
            && feature != UT_TIER_4_FEATURE //
      ;
    }
    return true;
  }

  /**
   * Standard leaves every feature list as defined, and NoUTA drops the features listed in
   * isFeatureAllowed. A new constant keeps all features until it is given its own case there.
   */
  public static enum ELicenseSchema {

    Standard, NoUTA
  }
}
