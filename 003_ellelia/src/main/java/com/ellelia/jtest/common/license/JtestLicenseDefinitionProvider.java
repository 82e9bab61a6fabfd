/*
 * Supplies the licensing rules for the Jtest product: which license schema to load, which license
 * features each named capability needs, and tiered limit values for a few named limits.
 * getLicenseDefinition builds the definition once, on first call, and keeps it in a static field
 * shared by all instances. The schema depends on the IDE type that the registered
 * IJtestApplicationService reports. getRequiredFeatures and getRequiredFeaturesForLimit are plain
 * string lookups by fullId and do not depend on that cached definition. getSignature returns a
 * fixed string embedded in the class.
 */
package com.ellelia.jtest.common.license;

import com.ellelia.jtest.common.api.IJtestApplicationService;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider;
import com.ellelia.xtest.services.api.license.LicenseDefinition;
import com.ellelia.xtest.services.api.license.LicenseFeature;
import com.ellelia.xtest.services.api.license.RequiredFeatures;

import java.util.ArrayList;
import java.util.List;

public class JtestLicenseDefinitionProvider implements ILicenseDefinitionProvider {

  /**
   * Null until the first getLicenseDefinition call, then never reset, so the schema picked on that
   * first call holds for the life of the class.
   */
  private static LicenseDefinition _licenseDefinition = null;

  // BEGIN SIGNATURE --------------------------------------------------------------------
  private static final String SIGNATURE = "kjGzDEUBdct/HT7aKFhih28OPZrWxXbtzYZWmxNJ5W14p3jcCshnzzWzDgx6gvxzi9ac/KIdK/F46oUzYtuwm4hSuZt/KPaTneRq5CEcUNcfts8YxCPttd+klzxaY+tbrrXOmaYxta+7IbiLwaklfjMrvJigmf33WJ8+dLVqw4Y8vu1pGClu5xMiuem0IhRqKBb8eai+mxYle103YQEeuw/Tlrv7IScx+96mRv/TTkiCwQlephABjxeIieVjT68iG1DGSJM+hhWe5oyybroZ5n4SMrwwVs/xLDWl0Z04APZi5IS4zAtSsVQoDPh59D2diLrw9mGNn70brsdXkH4dgA==";
  // END SIGNATURE --------------------------------------------------------------------

  private static final RequiredFeatures _STANDARDS_REQUIRED = new RequiredFeatures(
      JtestLicense.STANDARDS_FEATURE);
  /**
   * Each of these wraps exactly one feature and is returned as the same shared object on every
   * lookup, unlike entries such as "Main", which build a new RequiredFeatures per call.
   */
  private static final RequiredFeatures _FLOW_ANALYSIS_REQUIRED = new RequiredFeatures(
      JtestLicense.FLOW_ANALYSIS_FEATURE);
  private static final RequiredFeatures _AUTOMATION_REQUIRED = new RequiredFeatures(
      JtestLicense.AUTOMATION_FEATURE);
  private static final RequiredFeatures _UNIT_TESTING_REQUIRED = new RequiredFeatures(
      JtestLicense.UNIT_TEST_FEATURE);
  private static final RequiredFeatures _COVERAGE_REQUIRED = new RequiredFeatures(
      JtestLicense.COVERAGE_FEATURE);
  private static final RequiredFeatures _DESKTOP_CMDLINE_REQUIRED = new RequiredFeatures(
      JtestLicense.DESKTOP_CMDLINE_FEATURE);
  private static final RequiredFeatures _UT_BULK_CREATION_REQUIRED = new RequiredFeatures(
      JtestLicense.UT_BULK_CREATION_FEATURE);
  private static final RequiredFeatures _UT_SPRING_REQUIRED = new RequiredFeatures(
      JtestLicense.UT_SPRING_FEATURE);
  private static final RequiredFeatures _CBT_REQUIRED = new RequiredFeatures(
      JtestLicense.CBT_FEATURE);
  private static final RequiredFeatures _OWASP_RULES_REQUIRED = new RequiredFeatures(
      JtestLicense.OWASP_RULES_FEATURE);
  private static final RequiredFeatures _CWE_RULES_REQUIRED = new RequiredFeatures(
      JtestLicense.CWE_RULES_FEATURE);
  private static final RequiredFeatures _PCI_DSS_RULES_REQUIRED = new RequiredFeatures(
      JtestLicense.PCI_DSS_RULES_FEATURE);
  private static final RequiredFeatures _SECURITY_RULES_REQUIRED = new RequiredFeatures(
      JtestLicense.SECURITY_RULES_FEATURE);

  @Override
  public synchronized LicenseDefinition getLicenseDefinition() {
    // Only the first call does the service lookup; every later call returns the stored object
    // without consulting the IDE type again.
    if (_licenseDefinition == null) {
      // Standard is kept when no application service is registered, when it reports a null IDE
      // type, or for any IDE type other than NetBeans.
      JtestLicense.ELicenseSchema schema = JtestLicense.ELicenseSchema.Standard;
      IJtestApplicationService applicationService = ServiceUtil.getService(IJtestApplicationService.class);
      // Guarding against a missing service here keeps the switch below from ever seeing a null,
      // which would throw a NullPointerException.
      IJtestApplicationService.EIDEType type = applicationService != null ? applicationService.getIDEType() : null;
      if (type != null) {
        switch (type) {
          case NetBeans:
            // NetBeans is the only IDE type that changes the schema.
            schema = JtestLicense.ELicenseSchema.NoUTA;
            break;
          default:
            break;
        }
      }
      // The definition is stored before returning, so a second call within the same run reuses it
      // even if the IDE type reported by the service changes later.
      _licenseDefinition = JtestLicense.createLicenseDefinition(schema);
    }
    return _licenseDefinition;
  }

  @Override
  public RequiredFeatures getRequiredFeatures(String fullId) {
    // Ids are compared exactly and case-sensitively, with the constant on the left, so a null
    // fullId matches nothing and falls through to the final null.
    if ("Main".equals(fullId)) {
      return new RequiredFeatures(JtestLicense.MAIN_FEATURE);
    } else if ("Command-Line-Execution".equals(fullId)) {
      // This is the only command-line capability entry that lists two features together, the
      // desktop command-line feature and the automation feature.
      return new RequiredFeatures(JtestLicense.DESKTOP_CMDLINE_FEATURE, JtestLicense.AUTOMATION_FEATURE);
    } else if ("Coding-Standards".equals(fullId)) {
      return _STANDARDS_REQUIRED;
    } else if ("Bug-Detective".equals(fullId)) {
      // "Bug-Detective" and "Flow-Analysis" map to the same shared flow-analysis object.
      return _FLOW_ANALYSIS_REQUIRED;
    } else if ("Flow-Analysis".equals(fullId)) {
      return _FLOW_ANALYSIS_REQUIRED;
    } else if ("Flow-Analysis-Data".equals(fullId)) {
      // "Flow-Analysis-Data" is keyed to the unit-testing feature, not the flow-analysis feature.
      return _UNIT_TESTING_REQUIRED;
    } else if ("XML-Report-Generation".equals(fullId)) {
      // ALWAYS_ENABLE and ALWAYS_DISABLE set a capability's state without naming any license
      // feature.
      return RequiredFeatures.ALWAYS_ENABLE;
    } else if ("Team-Share-Access".equals(fullId)) {
      return new RequiredFeatures(JtestLicense.MAIN_FEATURE);
    } else if ("Team-Share-Edit".equals(fullId)) {
      return RequiredFeatures.ALWAYS_ENABLE;
    } else if ("Team-Share-Results-Upload".equals(fullId)) {
      return new RequiredFeatures(JtestLicense.DTP_PUBLISH_FEATURE,
          JtestLicense.AUTOMATION_FEATURE);
    } else if ("Concerto-Access".equals(fullId)) {
      return RequiredFeatures.ALWAYS_ENABLE;
    } else if ("DTP-Access".equals(fullId)) {
      return RequiredFeatures.ALWAYS_ENABLE;
    } else if ("Rule-Wizard".equals(fullId)) {
      return RequiredFeatures.ALWAYS_DISABLE;
    } else if ("Unit-Testing".equals(fullId)) {
      return _UNIT_TESTING_REQUIRED;
    } else if ("Coverage".equals(fullId)) {
      return _COVERAGE_REQUIRED;
    } else if ("Source-Control".equals(fullId)) {
      return RequiredFeatures.ALWAYS_ENABLE;
    } else if ("Application-Monitoring".equals(fullId)) {
      return RequiredFeatures.ALWAYS_DISABLE;
    } else if ("Sniffer".equals(fullId)) {
      return RequiredFeatures.ALWAYS_DISABLE;
    } else if ("Parameterization".equals(fullId)) {
      return RequiredFeatures.ALWAYS_DISABLE;
    } else if ("Enforce-Max-Errors".equals(fullId)) {
      return RequiredFeatures.ALWAYS_ENABLE;
    } else if ("Security".equals(fullId)) {
      return RequiredFeatures.ALWAYS_DISABLE;
    } else if ("Embedded-Testing".equals(fullId)) {
      return RequiredFeatures.ALWAYS_DISABLE;
    } else if ("Native-Tests-Import".equals(fullId)) {
      return RequiredFeatures.ALWAYS_DISABLE;
    } else if ("Email-Reports".equals(fullId)) {
      return RequiredFeatures.ALWAYS_ENABLE;
    } else if ("Code-Review".equals(fullId)) {
      return RequiredFeatures.ALWAYS_DISABLE;
    } else if ("Runtime-Error-Detection".equals(fullId)) {
      return RequiredFeatures.ALWAYS_DISABLE;
    } else if ("Mass-Creation".equals(fullId)) {
      return _UT_BULK_CREATION_REQUIRED;
    } else if ("Spring-Framework".equals(fullId)) {
      return _UT_SPRING_REQUIRED;
    } else if ("Change-Based-Testing".equals(fullId)) {
      return _CBT_REQUIRED;
    } else if ("OWASP-Rules".equals(fullId)) {
      return _OWASP_RULES_REQUIRED;
    } else if ("CWE-Rules".equals(fullId)) {
      return _CWE_RULES_REQUIRED;
    } else if ("PCI-DSS-Rules".equals(fullId)) {
      return _PCI_DSS_RULES_REQUIRED;
    } else if ("Security-Rules".equals(fullId)) {
      return _SECURITY_RULES_REQUIRED;
    }
    // Any id not listed above, including null, yields null rather than an empty RequiredFeatures.
    return null;
  }

  @Override
  public List<RequiredFeatures> getRequiredFeaturesForLimit(String fullId) {
    // Each entry pairs a feature set with a limit value, in a fixed order. For parallel jobs the
    // order is the automation feature with -1, then the desktop command-line feature with 4, then
    // an entry needing no feature with 1.
    if ("Max-Parallel-Jobs-Value".equals(fullId)) {
      List<RequiredFeatures> cRequiredFeatures = new ArrayList<RequiredFeatures>();
      cRequiredFeatures.add(new RequiredFeatures(new LicenseFeature[] { JtestLicense.AUTOMATION_FEATURE }, -1));
      cRequiredFeatures.add(new RequiredFeatures(new LicenseFeature[] { JtestLicense.DESKTOP_CMDLINE_FEATURE }, 4));
      cRequiredFeatures.add(new RequiredFeatures(new LicenseFeature[] {}, 1));
      return cRequiredFeatures;
    } else if ("Max-Testables-Value".equals(fullId)) {
      List<RequiredFeatures> cRequiredFeatures = new ArrayList<RequiredFeatures>();
      // Testables have a single entry, with no feature and the value -1.
      cRequiredFeatures.add(new RequiredFeatures(new LicenseFeature[] {}, -1));
      return cRequiredFeatures;
    } else if ("Max-Unit-Test-Bulk-Testables-Value".equals(fullId)) {
      List<RequiredFeatures> cRequiredFeatures = new ArrayList<RequiredFeatures>();
      // The bulk-creation tiers run from highest to lowest (10000, 5000, 2500, 500, 50), ending
      // with a no-feature entry of 0. Reordering them changes which tier appears first to the
      // consumer of this list.
      cRequiredFeatures.add(new RequiredFeatures(new LicenseFeature[] { JtestLicense.UT_TIER_4_FEATURE }, 10000));
      cRequiredFeatures.add(new RequiredFeatures(new LicenseFeature[] { JtestLicense.UT_TIER_3_FEATURE }, 5000));
      cRequiredFeatures.add(new RequiredFeatures(new LicenseFeature[] { JtestLicense.UT_TIER_2_FEATURE }, 2500));
      cRequiredFeatures.add(new RequiredFeatures(new LicenseFeature[] { JtestLicense.UT_TIER_1_FEATURE }, 500));
      cRequiredFeatures.add(new RequiredFeatures(new LicenseFeature[] { JtestLicense.UT_BULK_CREATION_FEATURE }, 50));
      cRequiredFeatures.add(new RequiredFeatures(new LicenseFeature[] {}, 0));
      return cRequiredFeatures;
    }

    // Limit ids other than the three above, and null, return null.
    return null;
  }

  @Override
  public String getSignature() {
    // Returns the fixed SIGNATURE string unchanged.
    return SIGNATURE;
  }

}
