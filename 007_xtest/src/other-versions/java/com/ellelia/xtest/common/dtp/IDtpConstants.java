/*
 * Shared string constants for DTP access: URL protocols and paths, API version labels, the IDs
 * used to look up services in the registry, JSON keys of project entries and option keys. Clients
 * pass a service ID together with a version label to the registry to get a service URI. The
 * actions and builds clients do this with the test actions and builds IDs at v1.6.
 */
package com.ellelia.xtest.common.dtp;

public interface IDtpConstants {
    String DTP_SERVICE_PROJECT_PARAM = "project";

    String HTTPS_PROTOCOL = "https";
    String HTTP_PROTOCOL = "http";
    String PROTOCOL_SUFFIX = "://";

    /** Path to DTP services catalog JSON file */
    String DTP_SERVICES_PATH = "/grs/api/v1/dtpServices";

    String LICENSE_SERVER_PATH = "/licenseserver/api/v1/dtpServices";

    // DTP Services versions
    String DTP_SERVICES_V1 = "v1";
    /**
     * Version labels are passed with a service ID to select which API version of a service is
     * wanted.
     */
    String DTP_SERVICES_V1_3 = "v1.3";
    String DTP_SERVICES_V1_5 = "v1.5";
    String DTP_SERVICES_V1_6 = "v1.6";
    String DTP_SERVICES_V1_7 = "v1.7";
    String DTP_SERVICES_V1_9 = "v1.9";

    /** Minimal version of required API for DTP server */
    String DTP_MINIMUM_REQUIRED_VER = DTP_SERVICES_V1_6;

    /** Minimum version of required DTP server */
    String DTP_MINIMUM_SERVER_VER = "5.4.0";

    // IDs of selected DTP services
    String DATACOLLECTOR_SERVICE_ID = "dataCollectorV2";
    /**
     * Further service IDs, each given as the first argument of the registry's getServiceURI
     * lookup.
     */
    String EXISTING_SOURCES_SERVICE_ID = "existingLocalSourceCopy";
    String LOCALSETTINGS_SERVICE_ID = "localSettings";
    String RESOURCES_SERVICE_ID = "resources";
    String MORE_INFO_SERVICE_ID = "moreInfoURL";
    String LICENSE_SERVER_SERVICE_ID = "licenseServer";
    String LICENSE_SERVICE_ID = "license";
    String UNBRANCHED_RESOURCE_SERVICE_ID = "unbranchedResourcesSearch";
    String BUILDS_SERVICE_ID = "builds";
    String BUILD_REVIEWS_SERVICE_ID = "buildReviews";
    String RULES_SERVICE_ID = "rules";
    String FILTERS_SERVICE_ID = "filters";
    String PRIORITIES_SERVICE_ID = "priorities";
    String TEST_ACTIONS_SERVICE_ID = "testActions";
    String STATIC_VIOLATIONS_SERVICE_ID = "staticAnalysisViolations";
    String STATIC_VIOLATION_FINDINGS_SERVICE_ID = "staticAnalysisFindings";
    String STATIC_VIOLATIONS_METADATA_SERVICE_ID = "staticAnalysisViolationsMetadata";
    String STATIC_UNBRANCHED_VIOLATIONS_METADATA_SERVICE_ID = "staticAnalysisUnbranchedViolationsMetadata";
    String STATIC_VIOLATIONS_METADATA_UPDATE_SERVICE_ID = "staticAnalysisViolationsMetadataUpdate";
    String CONFIGURATION_UPLOAD_SERVICE_ID = "testConfigurationsUpload";
    String FLOW_PATH_SERVICE_ID = "flowAnalysisPathElements";
    String DUP_CODE_PATH_SERVICE_ID = "codeDuplicates";
    String EXECUTION_VIOLATIONS_SERVICE_ID = "dynamicAnalysisTestCases";
    String COVERAGE_SERVICE_ID = "coverage";
    /**
     * Both IDs on these two lines are deprecated; TEST_CONFIGURATIONS_EXTENDED_SERVICE_ID is not.
     */
    @Deprecated String TOOLS_SERVICE_ID = "tools";
    @Deprecated String TEST_CONFIGURATIONS_SERVICE_ID = "testConfigurations";
    String TEST_CONFIGURATIONS_EXTENDED_SERVICE_ID = "testConfigurationsExtended";

    String RULEMAP_RESOURCES_SERVICE_ID = "ruleMapResources";

    String VIOLATIONS_EXPLORER_SERVICE_ID = "violationsExplorer";
    /**
     * Each explorer ID is paired with a fixed web path under /grs/dtp/explorers.
     */
    String VIOLATIONS_EXPLORER_PATH = "/grs/dtp/explorers/violations";

    String TESTS_EXPLORER_SERVICE_ID = "testExplorer";
    String TESTS_EXPLORER_PATH = "/grs/dtp/explorers/test";

    String CHANGE_EXPLORER_SERVICE_ID = "changeExplorer";
    String CHANGE_EXPLORER_PATH = "/grs/dtp/explorers/change";

    String PROJECTS_SERVICE_ID = "projects";

    // JSON attributes names
    String DTP_PROJECTS_ACTIVE = "active";
    /**
     * JSON attribute names of a project entry: its active flag, its display name and its
     * identifier.
     */
    String DTP_PROJECT_NAME_KEY = "name";
    String DTP_PROJECT_ID_KEY = "id";

    // properties keys
    String DTP_AUTOCONFIGURE_OPTION = "-dtp.autoconfig";

    /** Global DTP option used to disable caching services in DTP Registry */
    String DISABLE_SERVICES_CACHE = "dtp.registry.disable.services.cache";

    /** Global DTP option to disable popup problems when no connection can be established with DTP */
    String SUPPRESS_CONNECTION_PROBLEMS = "dtp.registry.skip.reporting.problems";
}
