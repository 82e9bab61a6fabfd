/*
 * Declares the Selenic license model: a fixed set of features, two editions built from them, the
 * current license version and one compatible version, and a mapping from feature keys to the
 * feature that gates each one. getLicenseDefinition puts these constants into one
 * LicenseDefinition on its first call and returns that same object afterwards. getRequiredFeatures
 * answers each key directly from the feature constants and does not consult the definition.
 * getRequiredFeaturesForLimit ties no limit to any feature.
 */
package com.ellelia.xtest.selenic.license;

import com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider;
import com.ellelia.xtest.services.api.license.LicenseControllerInfo;
import com.ellelia.xtest.services.api.license.LicenseDefinition;
import com.ellelia.xtest.services.api.license.LicenseEdition;
import com.ellelia.xtest.services.api.license.LicenseFeature;
import com.ellelia.xtest.services.api.license.RequiredFeatures;

import java.util.List;

/**
 * This class provides license tool, edition and feature definitions for Selenic.
 */
public class SelenicLicenseDefinitionProvider implements ILicenseDefinitionProvider {

  /**
   * The identifier for Selenic tool.
   */
  public static final String SELENIC_TOOL_IDENTIFIER = "selenic";

  private static final String SELENIC_TOOL_NAME = "Selenic";

  private static final int LIC_MAJOR_VER = 2020;
  private static final int LIC_MINOR_VER = 0;

  /**
   * Takes only the tool name, unlike each feature below, which passes two strings.
   */
  private static final LicenseFeature MAIN_FEATURE = new LicenseFeature(SELENIC_TOOL_NAME);
  private static final LicenseFeature API_RECORDING = new LicenseFeature("Selenic API Test Creation", "API Test Creation with SOAtest");
  private static final LicenseFeature RECOMMENDATIONS = new LicenseFeature("Selenic Generate Recommendations", "Generate Recommendations");
  private static final LicenseFeature PERFORMANCE_BENCHMARKING = new LicenseFeature("Selenic Performance Benchmarking", "Performance Benchmarking");
  private static final LicenseFeature PUBLISH_DTP = new LicenseFeature("Selenic Publish to DTP", "Publish to DTP");
  private static final LicenseFeature QUICK_FIX = new LicenseFeature("Selenic Quick Fix", "Quick Fix");
  private static final LicenseFeature SELENIUM_TEST_CREATION = new LicenseFeature("Selenic Selenium Test Creation", "Selenium Test Creation");
  private static final LicenseFeature SELF_HEALING = new LicenseFeature("Selenic Self Healing", "Self-Healing");
  private static final LicenseFeature TEST_IMPACT_ANALYSIS = new LicenseFeature("Selenic Test Impact Analysis", "Test Impact Analysis");

  /**
   * Each feature constant appears here exactly once; this package-visible array is passed to the
   * definition as its full feature list.
   */
  static final LicenseFeature[] ALL_FEATURES = {
    MAIN_FEATURE,
    API_RECORDING,
    RECOMMENDATIONS,
    PERFORMANCE_BENCHMARKING,
    PUBLISH_DTP,
    QUICK_FIX,
    SELENIUM_TEST_CREATION,
    SELF_HEALING,
    TEST_IMPACT_ANALYSIS
  };

  /**
   * Both editions contain MAIN_FEATURE, RECOMMENDATIONS and PERFORMANCE_BENCHMARKING; reading
   * Messages.DESKTOP_EDITION here initializes Messages, whose static block loads the display names
   * before they are used.
   */
  private static final LicenseEdition[] AVAILABLE_LICENSE_EDITIONS = {
    new LicenseEdition("desktop_edition", Messages.DESKTOP_EDITION,
                       new LicenseFeature[] { MAIN_FEATURE, SELENIUM_TEST_CREATION, RECOMMENDATIONS, QUICK_FIX, PERFORMANCE_BENCHMARKING }),

    new LicenseEdition("automation_edition", Messages.AUTOMATION_EDITION,
                       new LicenseFeature[] { MAIN_FEATURE, RECOMMENDATIONS, SELF_HEALING, TEST_IMPACT_ANALYSIS, PUBLISH_DTP, PERFORMANCE_BENCHMARKING })
  };

  /**
   * Empty, so the definition receives no legacy editions.
   */
  private static final LicenseEdition[] LEGACY_LICENSE_EDITIONS = {};

  public SelenicLicenseDefinitionProvider() {
  }

  @Override
  public String getSignature() {
    return "GCwGcdf/md5yvjp8deXiYf6WjmYgDq+Xfjxbk+awXJi6AhhzxkSSl69yKayRc/aAVl4b1JoDdJWeCOQryIpsRcKDEyprKXHEMWPueM0IcfLBCYZdZVs1sGwROUXVgIQM0/ZnvwMcprUJnipXQ7X4bgXC/sL7zdTzsj0ziUrnUo+HS7J//Uj4eeUOSpFGiQJpZYTgPx7mpXU1rhPrRPs0EapJ4jN6iI+fPfSWy6hr1gP0CkPRwzM/62dg1G6s9hAphXNBlbXDKz39CPvZ1AIzv8X96o1ziL1ejIym2feDySkejZcxYXKrL/mM93WVmEihFSlskCyWlbT1QcJWzEEJWA==";
  }

  /**
   * The current version is 2020.0; COMPATIBLE_VERSIONS adds only 2019.0 under the same tool name.
   */
  static final LicenseControllerInfo LIC_TOOL_INFO = new LicenseControllerInfo(SELENIC_TOOL_NAME, SELENIC_TOOL_NAME, LIC_MAJOR_VER, LIC_MINOR_VER);
  static final LicenseControllerInfo[] COMPATIBLE_VERSIONS = {
    new LicenseControllerInfo(SELENIC_TOOL_NAME, SELENIC_TOOL_NAME, 2019, 0) };

  private static LicenseDefinition licenseDefinition = null;

  @Override
  public LicenseDefinition getLicenseDefinition() {
    // The field is static, so the definition built on the first call is shared by every instance,
    // and later calls return it unchanged.
    if (licenseDefinition == null) {
      licenseDefinition = new LicenseDefinition(LIC_TOOL_INFO, COMPATIBLE_VERSIONS, AVAILABLE_LICENSE_EDITIONS,
                                                LEGACY_LICENSE_EDITIONS, MAIN_FEATURE, ALL_FEATURES, SELENIC_TOOL_IDENTIFIER, null);
    }
    return licenseDefinition;
  }

  @Override
  public RequiredFeatures getRequiredFeatures(String feature) {
    // Each key maps to exactly one feature, and both "Team-Share-Results-Upload" and
    // "Source-Control" map to PUBLISH_DTP; a null or unknown key such as "Foo" passes no equals
    // test and gets null.
    if ("Main".equals(feature)) {
      return new RequiredFeatures(MAIN_FEATURE);
    }
    if ("Unit-Testing".equals(feature)) {
      return new RequiredFeatures(SELENIUM_TEST_CREATION);
    }
    if ("Quick-Fix".equals(feature)) {
      return new RequiredFeatures(QUICK_FIX);
    }
    if ("Self-Healing".equals(feature)) {
      return new RequiredFeatures(SELF_HEALING);
    }
    if ("API-Test-Creation".equals(feature)) { //$NON-NLS-1$
      return new RequiredFeatures(API_RECORDING);
    }
    if ("Team-Share-Results-Upload".equals(feature) || "Source-Control".equals(feature)) {
      return new RequiredFeatures(PUBLISH_DTP);
    }
    if ("Generate-Recommendations".equals(feature)) {
      return new RequiredFeatures(RECOMMENDATIONS);
    }
    if ("Change-Based-Testing".equals(feature)) {
      return new RequiredFeatures(TEST_IMPACT_ANALYSIS);
    }
    if ("Performance-Benchmarking".equals(feature)) {
      return new RequiredFeatures(PERFORMANCE_BENCHMARKING);
    }
    return null;
  }

  @Override
  public List<RequiredFeatures> getRequiredFeaturesForLimit(String limit) {
    // Returns null for every limit rather than an empty list, so callers have to check for null.
    return null;
  }
}
