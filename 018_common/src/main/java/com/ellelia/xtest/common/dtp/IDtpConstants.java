package com.ellelia.xtest.common.dtp;

/**
 * The string values must match what the DTP server registry and the property names use; changing
 * them breaks lookup.
 */
public interface IDtpConstants
{
  public static final String DTP_SERVICE_PROJECT_PARAM = "project";
  /// schema
  public static final String HTTPS_PROTOCOL = "https";
  public static final String HTTP_PROTOCOL = "http";
  public static final String PROTOCOL_SUFFIX = "://";
  /// end : schema
  public static final String DTP_SERVICES_PATH_PATTERN = "/grs/api/{0}/dtpServices";
  public static final String DTP_SERVICES_V1 = "v1";
  public static final String DTP_SERVICES_V1_9 = "v1.9";
  /**
   * This version indicates in code that minimum requires create all DTP client functionality is v1.9
   */
  public static final String DTP_MINIMUM_REQUIRED_VER = DTP_SERVICES_V1_9;
  /**
    * This version indicates in code that minimum supported DTP version is 2024.1.0.
    */
  public static final String DTP_MINIMUM_SERVER_VER = "2024.1.0";

  /// services:
  /**
   * This service allows for sending results.
   */
  public static final String DATACOLLECTOR_SERVICE_ID = "dataCollectorV2";

  /**
   * This service is intended to verify if given sources are available.
   */
  public static final String EXISTING_SOURCES_SERVICE_ID = "existingLocalSourceCopy";

  /**
   * Service IDs are registry keys; they must match the server's IDs exactly, including case and
   * the version suffixes.
   */
  public static final String LOCALSETTINGS_SERVICE_ID = "localSettings";

  /**
   * This service returns workspaces data.
   */
  public static final String RESOURCES_SERVICE_ID = "resources";

  /**
   * This service allow for quering the registered instantion of product and to retrieve the more info UR.
   */
  public static final String MORE_INFO_SERVICE_ID = "moreInfoURL";

  /**
   * This service is used for quering the license server to search available DTP licenses.
   */
  public static final String LICENSE_SERVER_SERVICE_ID = "licenseServer";

  /**
   * This service is used for quering the license server v1.1 to search available DTP licenses.
   */
  public static final String LICENSE_SERVER_V1_1_SERVICE_ID = "licenseServerV1.1";
  
  /**
   * This service is used for quering the license server v1.2 to search available DTP licenses.
   */
  public static final String LICENSE_SERVER_V1_2_SERVICE_ID = "licenseServerV1.2";

  /**
   * This service allows to search all the resources for provided keys registered on DTP server
   */
  public static final String UNBRANCHED_RESOURCE_SERVICE_ID = "unbranchedResourcesSearch";

  /**
   * This service is used for interaction with DTP API, for managing builds.
   */
  public static final String BUILDS_SERVICE_ID = "builds";

  /**
   * This service is used for interaction with DTP API, for managing buildreviews.
   */
  public static final String BUILD_REVIEWS_SERVICE_ID = "buildReviews";

  /**
   * This service returns the rules metadata.
   */
  public static final String RULES_SERVICE_ID = "rules";

  /**
   * This service returns the filters metadata.
   */
  public static final String FILTERS_SERVICE_ID = "filters";

  /**
   * This service returns the priorities metadata.
   */
  public static final String PRIORITIES_SERVICE_ID = "priorities";

  /**
   * This service returns the test actions metadata.
   */
  public static final String TEST_ACTIONS_SERVICE_ID = "testActions";

  /**
   * This service returns updated violations metadata - failure status.
   */
  public static final String STATIC_VIOLATIONS_SERVICE_ID = "staticAnalysisViolations";

  /**
   * This service allow for publishing static analysis findings to DTP, for particular build.
   */
  public static final String STATIC_VIOLATION_FINDINGS_SERVICE_ID = "staticAnalysisFindings";

  /**
   * This service gets the first violation metadata from the single coverageId and xtest release
   */
  public static final String STATIC_VIOLATIONS_METADATA_SERVICE_ID = "staticAnalysisViolationsMetadata";
  
  /**
   * This service gets the list of unbranched kept violations metadata from the parameterized xtest releases with pagination support.
   */
  public static final String STATIC_UNBRANCHED_VIOLATIONS_METADATA_SERVICE_ID = "staticAnalysisUnbranchedViolationsMetadata";

  /**
   * This service updates violations metadata - failure status.
   */
  public static final String STATIC_VIOLATIONS_METADATA_UPDATE_SERVICE_ID = "staticAnalysisViolationsMetadataUpdate";

  /**
   * This service allow for uploading test configurations to DTP.
   */
  public static final String CONFIGURATION_UPLOAD_SERVICE_ID = "testConfigurationsUpload";

  /**
   * This service allow for flow analysis path uploading to DTP.
   */
  public static final String FLOW_PATH_SERVICE_ID = "flowAnalysisPathElements";

  /**
   * This service allow for publishing duplicate code reports to DTP, for particular build.
   */
  public static final String DUP_CODE_PATH_SERVICE_ID = "codeDuplicates";

  /**
   * This service allows to submit violations with policies and security to DTP
   */
  public static final String EXECUTION_VIOLATIONS_SERVICE_ID = "dynamicAnalysisTestCases";

  /**
   * This service allows to submit code coverage to DTP
   */
  public static final String COVERAGE_SERVICE_ID = "coverage";

  /**
   * This service returns the test configurations metadata for given test configurations.
   */
  public static final String TEST_CONFIGURATIONS_EXTENDED_SERVICE_ID = "testConfigurationsExtended";

  /**
   * This service returns workspaces with rule map data.
   */
  public static final String RULEMAP_RESOURCES_SERVICE_ID = "ruleMapResources";

  /**
   *This service returns the Violations Explorer UI proxy endpoint for this registry.
   */
  public static final String VIOLATIONS_EXPLORER_SERVICE_ID = "violationsExplorer";

  /**
   *This service returns the Tests Explorer UI proxy endpoint for this registry.
   */
  public static final String TESTS_EXPLORER_SERVICE_ID = "testExplorer";

  /**
   *This service returns the Change Explorer UI proxy endpoint for this registry.
   */
  public static final String CHANGE_EXPLORER_SERVICE_ID = "changeExplorer";

  /**
   * This service returns the projects metadata.
   */
  public static final String PROJECTS_SERVICE_ID = "projects";

  /**
   * Keys and values used in the projects service data.
   */
  public static final String DTP_PROJECTS_ACTIVE = "active";

  public static final String DTP_PROJECT_NAME_KEY = "name";
  public static final String DTP_PROJECT_ID_KEY = "id";

  /// end: services
  /**
   * This option allows to turn on autoconfiguration of DTP URL.
   */
  public static final String DTP_AUTOCONFIGURE_OPTION = "-dtp.autoconfig";

  /**
   * Allows to turn off DTP service registry cache and force loading services each time.
   */
  public static final String DISABLE_SERVICES_CACHE = "dtp.registry.disable.services.cache";

  /**
   * Allows to turn off representation of problems connected to DTP service registry.
   */
  public static final String SUPPRESS_CONNECTION_PROBLEMS = "dtp.registry.skip.reporting.problems";

  /**
   * Property enabling the legacy protocol.
   */
  public static final String LEGACY_PROTOCOL_ENABLED = "parasoft.legacy.protocol.enabled";

  /**
   * The environment-variable counterpart of LEGACY_PROTOCOL_ENABLED.
   * DtpUtil.isDTPLegacyProtocolEnabled always returns false whatever this variable holds.
   */
  public static final String LEGACY_PROTOCOL_ENABLED_ENV = "PARASOFT_LEGACY_PROTOCOL_ENABLED";

}
