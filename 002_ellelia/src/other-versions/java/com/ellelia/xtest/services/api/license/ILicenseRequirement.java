/*
 * String keys that name licensed features and limits, plus numeric values for the parallel-jobs
 * limit. The keys are used for enabled-feature and limit checks such as the sFeature argument of
 * ILicenseService.isEnabled and getLimit. The //$NON-NLS-1$ markers tell Eclipse string
 * externalization that these literals are identifiers and must not be translated, so each value
 * has to stay exactly as written for lookups to match.
 */
package com.ellelia.xtest.services.api.license;

/**
 * Provides constants for possible features to test for when checking an enabled
 * feature or its limit.
 */
public interface ILicenseRequirement {

  /**
   * Feature keys checked as on/off switches. Each value is a fixed string, and changing one
   * changes which license entry the check refers to.
   */
  public final static String MAIN                        = "Main"; //$NON-NLS-1$
  public final static String COMMAND_LINE_EXECUTION      = "Command-Line-Execution"; //$NON-NLS-1$
  public final static String XML_REPORT_GENERATION       = "XML-Report-Generation"; //$NON-NLS-1$
  public final static String EMAIL_REPORTS               = "Email-Reports"; //$NON-NLS-1$
  public final static String APPLICATION_MONITORING      = "Application-Monitoring"; //$NON-NLS-1$
  public final static String NATIVE_TESTS_IMPORT         = "Native-Tests-Import"; //$NON-NLS-1$
  public final static String RULE_WIZARD                 = "Rule-Wizard"; //$NON-NLS-1$
  public final static String SOURCE_CONTROL              = "Source-Control"; //$NON-NLS-1$
  public final static String CODE_REVIEW                 = "Code-Review"; //$NON-NLS-1$
  public final static String CODING_STANDARDS            = "Coding-Standards"; //$NON-NLS-1$
  public final static String CHANGE_BASED_TESTING        = "Change-Based-Testing"; //$NON-NLS-1$
  public final static String UNIT_TESTING                = "Unit-Testing"; //$NON-NLS-1$
  public final static String EMBEDDED_TESTING            = "Embedded-Testing"; //$NON-NLS-1$
  public final static String COVERAGE                    = "Coverage"; //$NON-NLS-1$
  public final static String FLOW_ANALYSIS               = "Flow-Analysis"; //$NON-NLS-1$
  public final static String FLOW_ANALYSIS_DATA          = "Flow-Analysis-Data"; //$NON-NLS-1$
  public final static String RUNTIME_ERROR_DETECTION     = "Runtime-Error-Detection"; //$NON-NLS-1$
  public final static String SNIFFER                     = "Sniffer"; //$NON-NLS-1$
  public final static String SECURITY                    = "Security"; //$NON-NLS-1$
  public final static String PARAMETERIZATION            = "Parameterization"; //$NON-NLS-1$
  public final static String MASS_CREATION               = "Mass-Creation"; //$NON-NLS-1$
  public final static String SPRING_FRAMEWORK            = "Spring-Framework"; //$NON-NLS-1$
  public final static String GENERATE_RECOMMENDATIONS    = "Generate-Recommendations"; //$NON-NLS-1$
  public final static String QUICK_FIX                   = "Quick-Fix"; //$NON-NLS-1$
  public final static String SELF_HEALING                = "Self-Healing"; //$NON-NLS-1$
  public final static String API_TEST_CREATION           = "API-Test-Creation"; //$NON-NLS-1$
  public final static String PERFORMANCE_BENCHMARKING    = "Performance-Benchmarking"; //$NON-NLS-1$
  public final static String DTP_ACCESS                  = "DTP-Access"; //$NON-NLS-1$
  public final static String TEAM_SHARE_ACCESS           = "Team-Share-Access"; //$NON-NLS-1$
  public final static String TEAM_SHARE_EDIT             = "Team-Share-Edit"; //$NON-NLS-1$
  public final static String TEAM_SHARE_RESULTS_UPLOAD   = "Team-Share-Results-Upload"; //$NON-NLS-1$

  /**
   * Keys for limits rather than plain features. Those ending in "-Value" name numeric limits of
   * the kind ILicenseService.getLimit returns as an int.
   */
  public final static String ENFORCE_MAX_ERRORS          = "Enforce-Max-Errors"; //$NON-NLS-1$
  public final static String MAX_PARALLEL_JOBS_VALUE     = "Max-Parallel-Jobs-Value"; //$NON-NLS-1$
  public final static String MAX_TESTABLES_VALUE         = "Max-Testables-Value"; //$NON-NLS-1$
  public final static String MAX_UT_BULK_TESTABLES_VALUE = "Max-Unit-Test-Bulk-Testables-Value"; //$NON-NLS-1$

  /**
   * Equals ILicenseService.NO_LIMIT (-1), so a parallel-jobs limit of -1 reads as having no cap.
   */
  public static final int UNLIMITED_PARALLEL_JOBS_VALUE            = -1;
  /**
   * A value of 1 allows a single job at a time, which means no parallelism.
   */
  public static final int NO_PARALLEL_JOBS_VALUE                   = 1;
  /**
   * A fixed cap of four jobs running at once.
   */
  public static final int LIMITED_PARALLEL_JOBS_VALUE              = 4;

  /**
   * Deprecated keys are kept so that code still referring to them compiles, while the annotation
   * warns against new uses.
   */
  @Deprecated
  public final static String BUG_DETECTIVE               = "Bug-Detective"; //$NON-NLS-1$
  
  @Deprecated
  public final static String CONCERTO_ACCESS = "Concerto-Access"; //$NON-NLS-1$
  
}
