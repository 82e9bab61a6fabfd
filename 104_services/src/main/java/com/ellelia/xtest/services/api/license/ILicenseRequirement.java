package com.ellelia.xtest.services.api.license;

/**
 * An interface used by a plugin to advertise for a license requirement.
 */
public interface ILicenseRequirement {

  /**
   * Each constant is a feature name string; two constants with the same text would name the same
   * feature.
   */
  String MAIN = "Main";
  String COMMAND_LINE_EXECUTION = "Command-Line-Execution";
  String XML_REPORT_GENERATION = "XML-Report-Generation";
  String EMAIL_REPORTS = "Email-Reports";
  String APPLICATION_MONITORING = "Application-Monitoring";
  String NATIVE_TESTS_IMPORT = "Native-Tests-Import";
  String RULE_WIZARD = "Rule-Wizard";

  String SOURCE_CONTROL = "Source-Control";

  String CODING_STANDARDS = "Coding-Standards";
  String CHANGE_BASED_TESTING = "Change-Based-Testing";
  String UNIT_TESTING = "Unit-Testing";

  String EMBEDDED_TESTING = "Embedded-Testing";

  String COVERAGE = "Coverage";
  String FLOW_ANALYSIS = "Flow-Analysis";
  String FLOW_ANALYSIS_DATA = "Flow-Analysis-Data";
  String RUNTIME_ERROR_DETECTION = "Runtime-Error-Detection";

  String SNIFFER = "Sniffer";
  String SECURITY = "Security";
  String PARAMETERIZATION = "Parameterization";
  String MASS_CREATION = "Mass-Creation";
  String SPRING_FRAMEWORK = "Spring-Framework";

  String GENERATE_RECOMMENDATIONS = "Generate-Recommendations";

  String QUICK_FIX = "Quick-Fix";

  @Deprecated
  String TEAM_SHARE_ACCESS = "Team-Share-Access";
  @Deprecated
  String TEAM_SHARE_EDIT = "Team-Share-Edit";
  String TEAM_SHARE_RESULTS_UPLOAD = "Team-Share-Results-Upload";

  String ENFORCE_MAX_ERRORS = "Enforce-Max-Errors";

  String SELF_HEALING = "Self-Healing";

  String API_TEST_CREATION = "API-Test-Creation";

  String PERFORMANCE_BENCHMARKING = "Performance-Benchmarking";

  /**
   * Key of a numeric limit rather than an on/off feature, like the other "-Value" keys below.
   */
  String MAX_PARALLEL_JOBS_VALUE = "Max-Parallel-Jobs-Value";
  /**
   * Same -1 sentinel as ILicenseService.NO_LIMIT.
   */
  int UNLIMITED_PARALLEL_JOBS_VALUE = -1;
  /**
   * A limit of 1 means jobs run one at a time.
   */
  int NO_PARALLEL_JOBS_VALUE = 1;
  int LIMITED_PARALLEL_JOBS_VALUE = 4;

  String MAX_TESTABLES_VALUE = "Max-Testables-Value";

  String AUTOMATION = "Automation";
  String DTP_ACCESS = "DTP-Access";

  @Deprecated
  String CONCERTO_ACCESS = "Concerto-Access";

  @Deprecated
  String BUG_DETECTIVE = "Bug-Detective";

  @Deprecated
  String CODE_REVIEW = "Code-Review";

  String MAX_UT_BULK_TESTABLES_VALUE = "Max-Unit-Test-Bulk-Testables-Value";

  String LLM_INTEGRATION = "LLM-Integration";

  /**
   * -1 follows the same unlimited convention as the parallel jobs value.
   */
  int UNLIMITED_TEST_CREATION_TIER = -1;

  // It represents test creation tier adopted to Max-Test-Cases-Per-Class feature.
  // This value doesn't allow to generate new test cases (pay attention that "test generation" phrase is used
  // in server context, which equals "test creation" concept in XTest client scope).
  // This value can be used to rewrite existing tests, or make data/parameterization change.
  int SINGLE_TEST_CREATION_TIER = 0;
}
