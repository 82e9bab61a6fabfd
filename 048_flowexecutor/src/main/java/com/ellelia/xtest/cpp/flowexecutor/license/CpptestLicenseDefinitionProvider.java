/*
 * Defines the licensing model for the application: a fixed set of license features, four editions
 * that each bundle a subset of them, and the mapping between the requirement codes that callers
 * pass in and the features those codes need. A static initializer reads, once at class load,
 * whether the process runs in IDE-controlled mode, and that flag changes what command-line
 * execution, automation and the parallel-job limit resolve to. getLicenseDefinition builds one
 * LicenseDefinition from the feature and edition arrays on first call and caches it.
 * getRequiredFeatures maps codes to features and getRequirementsWithFeature maps features back to
 * codes, so a code added to one should be mirrored in the other.
 */
package com.ellelia.xtest.cpp.flowexecutor.license;

import com.ellelia.xtest.cpp.flowexecutor.Logger;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider;
import com.ellelia.xtest.services.api.license.LicenseControllerInfo;
import com.ellelia.xtest.services.api.license.LicenseDefinition;
import com.ellelia.xtest.services.api.license.LicenseEdition;
import com.ellelia.xtest.services.api.license.LicenseFeature;
import com.ellelia.xtest.services.api.license.RequiredFeatures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("nls")
final public class CpptestLicenseDefinitionProvider implements ILicenseDefinitionProvider {

  /**
   * Cache for getLicenseDefinition, built on the first call and returned afterwards; being static,
   * it is shared by every instance of the provider.
   */
  private static LicenseDefinition _licenseDefinition = null;
  /**
   * Set only by the static initializer below and read by getRequiredFeatures,
   * getRequiredFeaturesForLimit and getRequirementsWithFeature, so the mode is fixed for the life
   * of the class.
   */
  private static boolean _isIdeControlled;
  static {
    // Runs once when the class is loaded, before any method here can read the flag.
    IResultsServiceContext ctx = ConfigurationUtil.getResultsServiceContext();
    // With no context the mode cannot be read, so it falls back to false, which selects the
    // non-IDE answers: command-line execution then needs DESKTOP_COMMAND_LINE_FEATURE plus
    // AUTOMATION_FEATURE, and the parallel-job limit lists two entries.
    if (ctx == null) {
      Logger.getLogger().fatalTrace(
          "NULL IResultsServiceContext. Configuring license: cannot determine if we are in ide controlled mode, assuming that we are NOT");
      _isIdeControlled = false;
    } else {
      _isIdeControlled = ConfigurationUtil.isIdeControlled(ctx);
    }
  }

  /**
   * APP_KEY and APP_NAME are reused as the key and name of MAIN_FEATURE, and APP_NAME also goes
   * into LIC_TOOL_INFO.
   */
  private static final String APP_KEY = "C++Test";
  private static final String APP_NAME = "C++test";

  /**
   * Major and minor version numbers handed to LicenseControllerInfo in LIC_TOOL_INFO.
   */
  private static final int LIC_MAJOR_VER = 10;
  private static final int LIC_MINOR_VER = 7;

  static final int NO_AUTOMATION_MAX_TESTABLES_LIMIT = 1000;

  /**
   * Each feature pairs a fixed key string with a display name taken from Messages;
   * getRequirementsWithFeature compares a feature's getName() against these keys, while
   * getFeatureByDisplayName compares getDisplayName() against the Messages values.
   */
  private static final String CODING_STANDARDS_FEATURE_KEY = "C++Test Coding Standards";
  private static final String CODING_STANDARDS_FEATURE_NAME = Messages.CpptestLicenseDefinitionProvider_CODING_STANDARDS_FEATURE_NAME;

  private static final String BUG_DETECTIVE_FEATURE_KEY = "C++Test Flow Analysis";
  private static final String BUG_DETECTIVE_FEATURE_NAME = Messages.CpptestLicenseDefinitionProvider_BUG_DETECTIVE_FEATURE_NAME;

  private static final String AUTOMATION_FEATURE_KEY = "C++Test Automation";
  private static final String AUTOMATION_FEATURE_NAME = Messages.CpptestLicenseDefinitionProvider_AUTOMATION_FEATURE_NAME;

  private static final String DTP_PUBLISH_FEATURE_KEY = "C++Test DTP Publish";
  private static final String DTP_PUBLISH_FEATURE_NAME = Messages.CpptestLicenseDefinitionProvider_DTP_PUBLISH_FEATURE_NAME;

  private static final String UNIT_TEST_FEATURE_KEY = "C++Test Unit Test";
  private static final String UNIT_TEST_FEATURE_NAME = Messages.CpptestLicenseDefinitionProvider_UNIT_TEST_FEATURE_NAME;

  private static final String COVERAGE_FEATURE_KEY = "C++Test Coverage";
  private static final String COVERAGE_FEATURE_NAME = Messages.CpptestLicenseDefinitionProvider_COVERAGE_FEATURE_NAME;

  private static final String DESKTOP_COMMAND_LINE_FEATURE_KEY = "C++Test Desktop Command Line";
  private static final String DESKTOP_COMMAND_LINE_FEATURE_NAME = Messages.CpptestLicenseDefinitionProvider_DESKTOP_COMMAND_LINE_FEATURE_NAME;

  private static final String MISRA_RULES_FEATURE_KEY = "C++Test MISRA Rules";
  private static final String MISRA_RULES_FEATURE_NAME = Messages.CpptestLicenseDefinitionProvider_MISRA_RULES_FEATURE_NAME;

  private static final String SECURITY_RULES_FEATURE_KEY = "C++Test Security Rules";
  private static final String SECURITY_RULES_FEATURE_NAME = Messages.CpptestLicenseDefinitionProvider_SECURITY_RULES_FEATURE_NAME;

  private static final String MISRA_C_2012_RULES_FEATURE_KEY = "C++Test MISRA C 2012 Rules";
  private static final String MISRA_C_2012_RULES_FEATURE_NAME = Messages.CpptestLicenseDefinitionProvider_MISRA_C_2012_RULES_FEATURE_NAME;

  private static final String MISRA_CPP_2023_RULES_FEATURE_KEY = "C++Test MISRA C++ 2023 Rules";
  private static final String MISRA_CPP_2023_RULES_FEATURE_NAME = Messages.CpptestLicenseDefinitionProvider_MISRA_CPP_2023_RULES_FEATURE_NAME;

  private static final String AUTOSAR_RULES_FEATURE_KEY = "C++Test AUTOSAR Rules";
  private static final String AUTOSAR_RULES_FEATURE_NAME = Messages.CpptestLicenseDefinitionProvider_AUTOSAR_RULES_FEATURE_NAME;

  private static final String SEI_CERT_C_RULES_FEATURE_KEY = "C++Test SEI CERT C Rules";
  private static final String SEI_CERT_C_RULES_FEATURE_NAME = Messages.CpptestLicenseDefinitionProvider_SEI_CERT_C_RULES_FEATURE_NAME;

  private static final String SEI_CERT_CPP_RULES_FEATURE_KEY = "C++Test SEI CERT C++ Rules";
  private static final String SEI_CERT_CPP_RULES_FEATURE_NAME = Messages.CpptestLicenseDefinitionProvider_SEI_CERT_CPP_RULES_FEATURE_NAME;

  private static final String HICPP_RULES_FEATURE_KEY = "C++Test HIC++ Rules";
  private static final String HICPP_RULES_FEATURE_NAME = Messages.CpptestLicenseDefinitionProvider_HICPP_RULES_FEATURE_NAME;

  private static final String JSF_RULES_FEATURE_KEY = "C++Test JSF Rules";
  private static final String JSF_RULES_FEATURE_NAME = Messages.CpptestLicenseDefinitionProvider_JSF_RULES_FEATURE_NAME;

  private static final String CWE_RULES_FEATURE_KEY = "C++Test CWE Rules";
  private static final String CWE_RULES_FEATURE_NAME = Messages.CpptestLicenseDefinitionProvider_CWE_RULES_FEATURE_NAME;

  private static final String OWASP_RULES_FEATURE_KEY = "C++Test OWASP Rules";
  private static final String OWASP_RULES_FEATURE_NAME = Messages.CpptestLicenseDefinitionProvider_OWASP_RULES_FEATURE_NAME;

  private static final String DISA_STIG_RULES_FEATURE_KEY = "C++Test DISA STIG Rules";
  private static final String DISA_STIG_RULES_FEATURE_NAME = Messages.CpptestLicenseDefinitionProvider_DISA_STIG_RULES_FEATURE_NAME;

  private static final String COVERAGE_ADVISOR_FEATURE_KEY = "C++Test Coverage Advisor";
  private static final String COVERAGE_ADVISOR_FEATURE_NAME = Messages.CpptestLicenseDefinitionProvider_COVERAGE_ADVISOR_FEATURE_NAME;

  private static final String CODE_DEPENDENCY_EXPORT_FEATURE_KEY = "C++Test Code Dependency Export";
  private static final String CODE_DEPENDENCY_EXPORT_FEATURE_NAME = Messages.CpptestLicenseDefinitionProvider_CODE_DEPENDENCY_EXPORT_FEATURE_NAME;

  private static final String LLM_INTEGRATION_FEATURE_KEY = "C++Test LLM Integration";
  private static final String LLM_INTEGRATION_FEATURE_NAME = Messages.CpptestLicenseDefinitionProvider_LLM_INTEGRATION_FEATURE_NAME;

  /**
   * The main feature reuses the application key and name instead of a separate feature string.
   */
  private static final String MAIN_FEATURE_KEY = APP_KEY;
  private static final String MAIN_FEATURE_NAME = APP_NAME;

  /**
   * Feature objects are created once as static singletons, and the same instances are placed in
   * the edition arrays, ALL_FEATURES and every RequiredFeatures returned below.
   */
  final static LicenseFeature MAIN_FEATURE = new LicenseFeature(MAIN_FEATURE_KEY, MAIN_FEATURE_NAME);

  final static LicenseFeature CODING_STANDARDS_FEATURE = new LicenseFeature(CODING_STANDARDS_FEATURE_KEY,
      CODING_STANDARDS_FEATURE_NAME);

  final static LicenseFeature BUG_DETECTIVE_FEATURE = new LicenseFeature(BUG_DETECTIVE_FEATURE_KEY,
      BUG_DETECTIVE_FEATURE_NAME);

  final static LicenseFeature AUTOMATION_FEATURE = new LicenseFeature(AUTOMATION_FEATURE_KEY,
      AUTOMATION_FEATURE_NAME);

  final static LicenseFeature DTP_PUBLISH_FEATURE = new LicenseFeature(DTP_PUBLISH_FEATURE_KEY,
      DTP_PUBLISH_FEATURE_NAME);

  final static LicenseFeature UNIT_TEST_FEATURE = new LicenseFeature(UNIT_TEST_FEATURE_KEY,
      UNIT_TEST_FEATURE_NAME);

  final static LicenseFeature COVERAGE_FEATURE = new LicenseFeature(COVERAGE_FEATURE_KEY, COVERAGE_FEATURE_NAME);

  final static LicenseFeature DESKTOP_COMMAND_LINE_FEATURE = new LicenseFeature(DESKTOP_COMMAND_LINE_FEATURE_KEY,
      DESKTOP_COMMAND_LINE_FEATURE_NAME);

  final static LicenseFeature MISRA_RULES_FEATURE = new LicenseFeature(MISRA_RULES_FEATURE_KEY,
      MISRA_RULES_FEATURE_NAME);

  final static LicenseFeature SECURITY_RULES_FEATURE = new LicenseFeature(SECURITY_RULES_FEATURE_KEY,
      SECURITY_RULES_FEATURE_NAME);

  final static LicenseFeature MISRA_C_2012_RULES_FEATURE = new LicenseFeature(MISRA_C_2012_RULES_FEATURE_KEY,
      MISRA_C_2012_RULES_FEATURE_NAME);

  final static LicenseFeature MISRA_CPP_2023_RULES_FEATURE = new LicenseFeature(MISRA_CPP_2023_RULES_FEATURE_KEY,
      MISRA_CPP_2023_RULES_FEATURE_NAME);

  final static LicenseFeature AUTOSAR_RULES_FEATURE = new LicenseFeature(AUTOSAR_RULES_FEATURE_KEY,
      AUTOSAR_RULES_FEATURE_NAME);

  final static LicenseFeature SEI_CERT_C_RULES_FEATURE = new LicenseFeature(SEI_CERT_C_RULES_FEATURE_KEY,
      SEI_CERT_C_RULES_FEATURE_NAME);

  final static LicenseFeature SEI_CERT_CPP_RULES_FEATURE = new LicenseFeature(SEI_CERT_CPP_RULES_FEATURE_KEY,
      SEI_CERT_CPP_RULES_FEATURE_NAME);

  final static LicenseFeature HICPP_RULES_FEATURE = new LicenseFeature(HICPP_RULES_FEATURE_KEY,
      HICPP_RULES_FEATURE_NAME);

  final static LicenseFeature JSF_RULES_FEATURE = new LicenseFeature(JSF_RULES_FEATURE_KEY,
      JSF_RULES_FEATURE_NAME);

  final static LicenseFeature CWE_RULES_FEATURE = new LicenseFeature(CWE_RULES_FEATURE_KEY, CWE_RULES_FEATURE_NAME);

  final static LicenseFeature OWASP_RULES_FEATURE = new LicenseFeature(OWASP_RULES_FEATURE_KEY,
      OWASP_RULES_FEATURE_NAME);

  final static LicenseFeature DISA_STIG_RULES_FEATURE = new LicenseFeature(DISA_STIG_RULES_FEATURE_KEY,
      DISA_STIG_RULES_FEATURE_NAME);

  final static LicenseFeature COVERAGE_ADVISOR_FEATURE = new LicenseFeature(COVERAGE_ADVISOR_FEATURE_KEY,
      COVERAGE_ADVISOR_FEATURE_NAME);

  final static LicenseFeature CODE_DEPENDENCY_EXPORT_FEATURE = new LicenseFeature(
      CODE_DEPENDENCY_EXPORT_FEATURE_KEY, CODE_DEPENDENCY_EXPORT_FEATURE_NAME);

  final static LicenseFeature LLM_INTEGRATION_FEATURE = new LicenseFeature(LLM_INTEGRATION_FEATURE_KEY,
      LLM_INTEGRATION_FEATURE_NAME);

  /**
   * Lists all 23 feature constants declared above, in this order; it is passed to
   * LicenseDefinition and is the only array getFeatureByDisplayName searches, so a new feature
   * missing here cannot be found by display name.
   */
  final private static LicenseFeature[] ALL_FEATURES = new LicenseFeature[] { MAIN_FEATURE, CODING_STANDARDS_FEATURE,
      BUG_DETECTIVE_FEATURE, AUTOMATION_FEATURE, DTP_PUBLISH_FEATURE, UNIT_TEST_FEATURE, COVERAGE_FEATURE,
      DESKTOP_COMMAND_LINE_FEATURE, AUTOSAR_RULES_FEATURE, CWE_RULES_FEATURE, DISA_STIG_RULES_FEATURE,
      HICPP_RULES_FEATURE, JSF_RULES_FEATURE, MISRA_RULES_FEATURE, MISRA_C_2012_RULES_FEATURE, MISRA_CPP_2023_RULES_FEATURE,
      OWASP_RULES_FEATURE, SECURITY_RULES_FEATURE, SEI_CERT_C_RULES_FEATURE, SEI_CERT_CPP_RULES_FEATURE, COVERAGE_ADVISOR_FEATURE,
      CODE_DEPENDENCY_EXPORT_FEATURE, LLM_INTEGRATION_FEATURE };

  /**
   * Server edition bundle of 10 features: it adds BUG_DETECTIVE, AUTOMATION and DTP_PUBLISH to the
   * desktop set, but carries only the JSF, MISRA and Security rule packs.
   */
  private static final LicenseFeature[] SERVER_FEATURES = new LicenseFeature[] { MAIN_FEATURE, CODING_STANDARDS_FEATURE,
      BUG_DETECTIVE_FEATURE, AUTOMATION_FEATURE, DTP_PUBLISH_FEATURE, UNIT_TEST_FEATURE, COVERAGE_FEATURE,
      JSF_RULES_FEATURE, MISRA_RULES_FEATURE, SECURITY_RULES_FEATURE };

  /**
   * Desktop edition bundle of 7 features, without BUG_DETECTIVE, AUTOMATION or DTP_PUBLISH;
   * DESKTOP_COMMAND_LINE, COVERAGE_ADVISOR, CODE_DEPENDENCY_EXPORT and LLM_INTEGRATION are in none
   * of the four edition arrays.
   */
  private static final LicenseFeature[] DESKTOP_FEATURES = new LicenseFeature[] { MAIN_FEATURE, CODING_STANDARDS_FEATURE,
      UNIT_TEST_FEATURE, COVERAGE_FEATURE, JSF_RULES_FEATURE, MISRA_RULES_FEATURE, SECURITY_RULES_FEATURE };

  /**
   * Server compliance bundle of 19 features: the server set plus the AUTOSAR, CWE, DISA STIG,
   * HIC++, MISRA C 2012, MISRA C++ 2023, OWASP and both SEI CERT rule packs.
   */
  private static final LicenseFeature[] SERVER_COMPLIANCE_FEATURES = new LicenseFeature[] { MAIN_FEATURE,
      CODING_STANDARDS_FEATURE, BUG_DETECTIVE_FEATURE, AUTOMATION_FEATURE, DTP_PUBLISH_FEATURE, UNIT_TEST_FEATURE,
      COVERAGE_FEATURE, AUTOSAR_RULES_FEATURE, CWE_RULES_FEATURE, DISA_STIG_RULES_FEATURE, HICPP_RULES_FEATURE, JSF_RULES_FEATURE,
      MISRA_RULES_FEATURE, MISRA_C_2012_RULES_FEATURE, MISRA_CPP_2023_RULES_FEATURE, OWASP_RULES_FEATURE, SECURITY_RULES_FEATURE,
      SEI_CERT_C_RULES_FEATURE, SEI_CERT_CPP_RULES_FEATURE };

  /**
   * Desktop compliance bundle of 17 features: the same rule packs as server compliance and
   * BUG_DETECTIVE, but without AUTOMATION or DTP_PUBLISH.
   */
  private static final LicenseFeature[] DESKTOP_COMPLIANCE_FEATURES = new LicenseFeature[] { MAIN_FEATURE,
      CODING_STANDARDS_FEATURE, BUG_DETECTIVE_FEATURE, UNIT_TEST_FEATURE,
      COVERAGE_FEATURE, AUTOSAR_RULES_FEATURE, CWE_RULES_FEATURE, DISA_STIG_RULES_FEATURE, HICPP_RULES_FEATURE, JSF_RULES_FEATURE,
      MISRA_RULES_FEATURE, MISRA_C_2012_RULES_FEATURE, MISRA_CPP_2023_RULES_FEATURE, OWASP_RULES_FEATURE, SECURITY_RULES_FEATURE,
      SEI_CERT_C_RULES_FEATURE, SEI_CERT_CPP_RULES_FEATURE };

  /**
   * Edition keys are plain literals, while edition names come from Messages.
   */
  private static final String DESKTOP_EDITION_KEY = "desktop_edition";
  private static final String DESKTOP_EDITION_NAME = Messages.CpptestLicenseDefinitionProvider_DESKTOP_EDITION_NAME;

  private static final String SERVER_EDITION_KEY = "server_edition";
  private static final String SERVER_EDITION_NAME = Messages.CpptestLicenseDefinitionProvider_SERVER_EDITION_NAME;

  private static final String DESKTOP_COMPLIANCE_EDITION_KEY = "desktop_compliance_edition";
  private static final String DESKTOP_COMPLIANCE_EDITION_NAME = Messages.CpptestLicenseDefinitionProvider_DESKTOP_COMPLIANCE_EDITION_NAME;

  private static final String SERVER_COMPLIANCE_EDITION_KEY = "server_compliance_edition";
  private static final String SERVER_COMPLIANCE_EDITION_NAME = Messages.CpptestLicenseDefinitionProvider_SERVER_COMPLIANCE_EDITION_NAME;

  /**
   * Extra keys passed as single-element alias lists to the two server editions only, so the
   * desktop editions have no alias.
   */
  private static final String AUTOMATION_EDITION_ALIAS_KEY = "automation_edition";
  private static final String AUTOMATION_COMPLIANCE_EDITION_ALIAS_KEY = "automation_compliance_edition";

  final static LicenseEdition DESKTOP_EDITION = new LicenseEdition(DESKTOP_EDITION_KEY, DESKTOP_EDITION_NAME,
      DESKTOP_FEATURES);

  /**
   * Same feature set as SERVER_FEATURES, with AUTOMATION_EDITION_ALIAS_KEY given as its only
   * alias.
   */
  final static LicenseEdition SERVER_EDITION = new LicenseEdition(SERVER_EDITION_KEY, SERVER_EDITION_NAME,
      SERVER_FEATURES, Collections.singletonList(AUTOMATION_EDITION_ALIAS_KEY));

  final static LicenseEdition DESKTOP_COMPLIANCE_EDITION = new LicenseEdition(DESKTOP_COMPLIANCE_EDITION_KEY,
      DESKTOP_COMPLIANCE_EDITION_NAME, DESKTOP_COMPLIANCE_FEATURES);

  /**
   * Pairs with SERVER_COMPLIANCE_FEATURES and uses AUTOMATION_COMPLIANCE_EDITION_ALIAS_KEY as its
   * only alias.
   */
  final static LicenseEdition SERVER_COMPLIANCE_EDITION = new LicenseEdition(SERVER_COMPLIANCE_EDITION_KEY,
      SERVER_COMPLIANCE_EDITION_NAME, SERVER_COMPLIANCE_FEATURES, Collections.singletonList(AUTOMATION_COMPLIANCE_EDITION_ALIAS_KEY));

  /**
   * An empty array rather than null is passed to LicenseDefinition as the legacy editions.
   */
  private static final LicenseEdition[] LEGACY_LICENSE_EDITIONS = new LicenseEdition[] {};

  /**
   * All four editions, desktop before server, handed to LicenseDefinition as the current editions.
   */
  private static final LicenseEdition[] ALL_LICENSE_EDITIONS = new LicenseEdition[] { DESKTOP_EDITION, DESKTOP_COMPLIANCE_EDITION,
      SERVER_EDITION, SERVER_COMPLIANCE_EDITION };

  /**
   * Built once from the tool identifier string, APP_NAME and the two version constants; the same
   * identifier string is passed again to LicenseDefinition below.
   */
  private static final LicenseControllerInfo LIC_TOOL_INFO = new LicenseControllerInfo(
      "c++test", APP_NAME, LIC_MAJOR_VER, LIC_MINOR_VER);

  @Override
  public synchronized LicenseDefinition getLicenseDefinition() {
    // Synchronized on this instance, so concurrent calls on one provider build the definition at
    // most once; every later call returns the same cached object.
    if (null == _licenseDefinition) {
      // Combines the controller info, the four current editions, the empty legacy array,
      // MAIN_FEATURE as main feature and the full feature list.
      _licenseDefinition = new LicenseDefinition(LIC_TOOL_INFO, null, ALL_LICENSE_EDITIONS, LEGACY_LICENSE_EDITIONS,
          MAIN_FEATURE, ALL_FEATURES, "c++test", null);
    }
    return _licenseDefinition;
  }

  /**
   * Returns required features for the given key. This method must be
   * implemented if at least one feature is controlled by product. If not
   * features are controlled then this method needs not to be implemented.
   *
   * @param sRequirementCode the feature key. For C++test this code is
   *          respectful communication protocol key names
   * @return the required features; the main feature for unknown keys
   */
  @Override
  public RequiredFeatures getRequiredFeatures(String sRequirementCode) {
    // A switch on a String throws NullPointerException for a null code, unlike
    // getRequiredFeaturesForLimit, which returns null for it.
    switch (sRequirementCode) {
    case "Main":
      return new RequiredFeatures(MAIN_FEATURE);
    case "Coding-Standards":
      return new RequiredFeatures(CODING_STANDARDS_FEATURE);
    // Both codes fall through to the same feature, and getRequirementsWithFeature lists both back
    // for BUG_DETECTIVE_FEATURE.
    case "Bug-Detective":
    case "Flow-Analysis":
      return new RequiredFeatures(BUG_DETECTIVE_FEATURE);
    // This code maps to COVERAGE_ADVISOR_FEATURE, not to BUG_DETECTIVE_FEATURE as the neighbouring
    // flow-analysis codes do.
    case "Flow-Analysis-Data":
      return new RequiredFeatures(COVERAGE_ADVISOR_FEATURE);
    case "Team-Share-Results-Upload":
      // The result names two features, DTP_PUBLISH_FEATURE and AUTOMATION_FEATURE, in this order.
      return new RequiredFeatures(DTP_PUBLISH_FEATURE, AUTOMATION_FEATURE);
    // Needs only MAIN_FEATURE, which is why getRequirementsWithFeature lists this code under the
    // main feature.
    case "Team-Share-Access":
      return new RequiredFeatures(MAIN_FEATURE);
    case "Unit-Testing":
      return new RequiredFeatures(UNIT_TEST_FEATURE);
    case "Coverage":
      return new RequiredFeatures(COVERAGE_FEATURE);
    case "Command-Line-Execution":
      // In IDE-controlled mode command-line execution needs only MAIN_FEATURE; otherwise it needs
      // DESKTOP_COMMAND_LINE_FEATURE and AUTOMATION_FEATURE. For example, with _isIdeControlled
      // false a request for "Command-Line-Execution" returns both features.
      if (_isIdeControlled) {
        return new RequiredFeatures(MAIN_FEATURE);
      } else {
        return new RequiredFeatures(DESKTOP_COMMAND_LINE_FEATURE, AUTOMATION_FEATURE);
      }
    case "LLM-Integration":
      return new RequiredFeatures(LLM_INTEGRATION_FEATURE);
    // Rules
    case "AUTOSAR Rules":
      return new RequiredFeatures(AUTOSAR_RULES_FEATURE);
    case "HIC++ Rules":
      return new RequiredFeatures(HICPP_RULES_FEATURE);
    case "JSF Rules":
      return new RequiredFeatures(JSF_RULES_FEATURE);
    case "MISRA C 2012 Rules":
      return new RequiredFeatures(MISRA_C_2012_RULES_FEATURE);
    case "MISRA C++ 2023 Rules":
      return new RequiredFeatures(MISRA_CPP_2023_RULES_FEATURE);
    case "MISRA Rules":
      return new RequiredFeatures(MISRA_RULES_FEATURE);
    case "Security Rules":
      return new RequiredFeatures(SECURITY_RULES_FEATURE);
    case "SEI CERT C Rules":
      return new RequiredFeatures(SEI_CERT_C_RULES_FEATURE);
    case "SEI CERT C++ Rules":
      return new RequiredFeatures(SEI_CERT_CPP_RULES_FEATURE);
    case "CWE Rules":
      return new RequiredFeatures(CWE_RULES_FEATURE);
    case "OWASP Rules":
      return new RequiredFeatures(OWASP_RULES_FEATURE);
    case "DISA STIG Rules":
      return new RequiredFeatures(DISA_STIG_RULES_FEATURE);
    case "Code Dependency Export":
      return new RequiredFeatures(CODE_DEPENDENCY_EXPORT_FEATURE);
    // Any code not listed above, including a misspelled one, is logged at debug level and resolved
    // to MAIN_FEATURE instead of failing.
    default:
      Logger.getLogger().debug("Using license feature MAIN_FEATURE for " + sRequirementCode);
      return new RequiredFeatures(MAIN_FEATURE);
    }
  }

  /**
   * Return a collection of required features for a given limited functionality
   * key denoted by <code>sRequirementCode</code>. The main difference between
   * <code>getRequiredFeatures(String)</code> is that the later must return
   * collection of required features for given set of feature codes, while this
   * method can return a different set of features based on the limit value
   * associated with the <code>sRequirementCode</code> constant.
   *
   * @param sRequirementCode A constant that determines certain functionality,
   *          which is restricted to a certain limit value associated with it
   * @return a collection of required features for a given limited functionality
   *         key denoted by <code>sRequirementCode</code>
   */
  @Override
  public List<RequiredFeatures> getRequiredFeaturesForLimit(String sRequirementCode) {
    // Codes are matched with literal.equals(code), so a null code simply reaches the final else
    // branch.
    if ("Max-Parallel-Jobs-Value".equals(sRequirementCode)) {
      List<RequiredFeatures> cRequiredFeatures = new ArrayList<>();
      // In IDE mode one entry is returned: no features, limit -1. Outside it two entries are
      // returned in this order: AUTOMATION_FEATURE with limit -1, then an entry requiring no
      // feature with limit 4.
      if (_isIdeControlled) {
        cRequiredFeatures.add(new RequiredFeatures(new LicenseFeature[0], -1));
      } else {
        cRequiredFeatures.add(new RequiredFeatures(new LicenseFeature[] { CpptestLicenseDefinitionProvider.AUTOMATION_FEATURE }, -1));
        cRequiredFeatures.add(new RequiredFeatures(new LicenseFeature[0], 4));
      }
      return cRequiredFeatures;
    } else if ("Max-Testables-Value".equals(sRequirementCode)) {
      List<RequiredFeatures> cRequiredFeatures = new ArrayList<>();
      cRequiredFeatures.add(new RequiredFeatures(new LicenseFeature[0], -1));
      return cRequiredFeatures;
    } else {
      // Unknown codes yield null, not an empty list, so callers must check for null here, unlike
      // getRequiredFeatures, which falls back to MAIN_FEATURE.
      return null; // we don't know anything about these limits
    }
  }

  /**
   * Returns xml signature. This method must be implemented. If product does not
   * use license controller this method needs not to be implemented.
   *
   * @return signature for given vendor
   */
  @Override
  public String getSignature() {
    // Returns the same literal on every call; nothing in this class builds, parses or checks it.
    return "MXxs++pgJRWCGfIjYqMObzjcBKxQiAXRK2suAIuOh1oPnikzw/yAvILoddaLM0KOznGPZxc7zwSSHH/Qi0CpmBuzgbpnGwFRW+8zi26hfNFB9geSwbBZcAiw3iFOaPi65eY0tRcwjnsVMsm0SOn9i0rRrPGDZMDsavJzOEwbmT3O9F8EYtORKxHh7KvqIaZprv9ts9U/12M7qvsipo0UEMP9nZezIuhK1s+84evVu9Us23Tm0UR0KEZBAadbTC7skbGp4/aHOc1K14lpLMJI7LbDjRbb7u242qvsLnw0xJyMYLsNsa53qm0MhvOCiFoLZiuFt8eplk+wSo4+vHQixw==";
  }

  /**
   * Scans ALL_FEATURES in array order and returns the first feature whose display name matches
   * ignoring case, or null when none does. A null argument matches nothing, because
   * equalsIgnoreCase returns false for null, so the result is null.
   */
  public static LicenseFeature getFeatureByDisplayName(String sFeatureDisplayName) {
    for (LicenseFeature feature : ALL_FEATURES) {
      if (feature.getDisplayName().equalsIgnoreCase(sFeatureDisplayName)) {
        return feature;
      }
    }
    return null;
  }

  /**
   * Inverse of getRequiredFeatures: it compares the feature's getName() against the key constants
   * and returns every requirement code that resolves to it. A null feature throws
   * NullPointerException at the first line.
   */
  public static String[] getRequirementsWithFeature(LicenseFeature fetaure) {
    String featureName = fetaure.getName();
    // MAIN_FEATURE returns two codes because both "Main" and "Team-Share-Access" resolve to it in
    // getRequiredFeatures.
    if (featureName.equals(MAIN_FEATURE_KEY)) {
      return new String[] { "Main", "Team-Share-Access" };
    } else if (featureName.equals(CODING_STANDARDS_FEATURE_KEY)) {
      return new String[] { "Coding-Standards" };
    } else if (featureName.equals(BUG_DETECTIVE_FEATURE_KEY)) {
      return new String[] { "Bug-Detective", "Flow-Analysis" };
    } else if (featureName.equals(COVERAGE_ADVISOR_FEATURE_KEY)) {
      return new String[] { "Flow-Analysis-Data" };
    } else if (featureName.equals(DTP_PUBLISH_FEATURE_KEY)) {
      return new String[] { "Team-Share-Results-Upload" };
    } else if (featureName.equals(DESKTOP_COMMAND_LINE_FEATURE_KEY)) {
      return new String[] { "Command-Line-Execution" };
    } else if (featureName.equals(AUTOMATION_FEATURE_KEY)) {
      // Mirrors the mode check in getRequiredFeatures: outside IDE mode, "Command-Line-Execution"
      // also needs AUTOMATION_FEATURE, so it is listed here as well. For example, with
      // _isIdeControlled false the result is {"Team-Share-Results-Upload",
      // "Command-Line-Execution"}.
      if (_isIdeControlled) {
        return new String[] { "Team-Share-Results-Upload" };
      } else {
        return new String[] { "Team-Share-Results-Upload", "Command-Line-Execution" };
      }
    } else if (featureName.equals(UNIT_TEST_FEATURE_KEY)) {
      return new String[] { "Unit-Testing" };
    } else if (featureName.equals(COVERAGE_FEATURE_KEY)) {
      return new String[] { "Coverage" };
    } else if (featureName.equals(LLM_INTEGRATION_FEATURE_KEY)) {
      return new String[] { "LLM-Integration" };
      // Rules
    } else if (featureName.equals(AUTOSAR_RULES_FEATURE_KEY)) {
      return new String[] { "AUTOSAR Rules" };
    } else if (featureName.equals(HICPP_RULES_FEATURE_KEY)) {
      return new String[] { "HIC++ Rules" };
    } else if (featureName.equals(JSF_RULES_FEATURE_KEY)) {
      return new String[] { "JSF Rules" };
    } else if (featureName.equals(MISRA_C_2012_RULES_FEATURE_KEY)) {
      return new String[] { "MISRA C 2012 Rules" };
    } else if (featureName.equals(MISRA_CPP_2023_RULES_FEATURE_KEY)) {
      return new String[] { "MISRA C++ 2023 Rules" };
    } else if (featureName.equals(MISRA_RULES_FEATURE_KEY)) {
      return new String[] { "MISRA Rules" };
    } else if (featureName.equals(SECURITY_RULES_FEATURE_KEY)) {
      return new String[] { "Security Rules" };
    } else if (featureName.equals(SEI_CERT_C_RULES_FEATURE_KEY)) {
      return new String[] { "SEI CERT C Rules" };
    } else if (featureName.equals(SEI_CERT_CPP_RULES_FEATURE_KEY)) {
      return new String[] { "SEI CERT C++ Rules" };
    } else if (featureName.equals(CWE_RULES_FEATURE_KEY)) {
      return new String[] { "CWE Rules" };
    } else if (featureName.equals(OWASP_RULES_FEATURE_KEY)) {
      return new String[] { "OWASP Rules" };
    } else if (featureName.equals(DISA_STIG_RULES_FEATURE_KEY)) {
      return new String[] { "DISA STIG Rules" };
    } else if (featureName.equals(CODE_DEPENDENCY_EXPORT_FEATURE_KEY)) {
      return new String[] { "Code Dependency Export" };
    } else {
      // A feature whose name matches none of the keys above gets an empty array, never null.
      return new String[] {};
    }
  }
}
