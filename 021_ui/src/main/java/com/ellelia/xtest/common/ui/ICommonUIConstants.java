/*
 * Holds the shared string identifiers for preference pages, views and background job families as
 * compile-time constants in one interface, so several plugins can refer to the same values. Every
 * field here is implicitly public, static and final because it sits in an interface, so the job
 * IDs written without public are just as visible as the rest. Being constant expressions, the
 * String values are inlined into the classes that read them, so a changed value takes effect there
 * only after those classes are recompiled.
 */
package com.ellelia.xtest.common.ui;

/**
 * Constants that need to be used by multiple plugins, but that are specific to common UI requirements.
 */
public interface ICommonUIConstants
{
  // preference page IDs
  public static final String XTEST_PREFERENCES_CATEGORY_ID = "com.ellelia.xtest.XtestPreferences";
  /**
   * The page IDs use differing package-style prefixes (common, techsupport,
   * testassist.ui.preferences), so an ID cannot be rebuilt by joining one fixed prefix to a page
   * name; copy the whole string.
   */
  public static final String CONFIGURATION_PREFERENCE_PAGE_ID = "com.ellelia.xtest.common.ConfigurationPreferencePage";
  public static final String CONSOLE_PREFERENCE_PAGE_ID = "com.ellelia.xtest.common.ConsolePreferencePage";
  public static final String LICENSE_PREFERENCE_PAGE_ID = "com.ellelia.xtest.common.LicensePreferencePage";
  public static final String ACTIVATION_CODE_PREFERENCE_PAGE_ID = "com.ellelia.xtest.common.ActivationCodePreferencePage";
  public static final String DTP_PREFERENCE_PAGE_ID = "com.ellelia.xtest.common.DtpPreferencePage";
  public static final String OIDC_PREFERENCE_PAGE_ID = "com.ellelia.xtest.common.OidcPreferencePage";
  public static final String QUALITY_TASKS_PREFERENCE_PAGE_ID = "com.ellelia.xtest.common.QualityTasksPreferencePage";
  public static final String REPORT_PREFERENCE_PAGE_ID = "com.ellelia.xtest.common.ReportPreferencePage";
  public static final String TECH_SUPPORT_PREFERENCE_PAGE_ID = "com.ellelia.xtest.techsupport.TechSupportPreferencePage";
  public static final String ENGINES_PREFERENCE_PAGE_ID = "com.ellelia.xtest.common.EnginesPreferencePage";
  public static final String UNIT_TEST_ASSISTANT_PREFERENCE_PAGE_ID = "com.ellelia.xtest.testassist.ui.preferences.TestAssistPreferencesPage";
  public static final String UNIT_TEST_ASSISTANT_RECOMMENDATIONS_PREFERENCE_PAGE_ID = "com.ellelia.xtest.testassist.ui.preferences.TestAssistRecommendationsPreferencesPage";
  public static final String UNIT_TEST_ASSISTANT_MOCKING_PREFERENCE_PAGE_ID = "com.ellelia.xtest.testassist.ui.preferences.TestAssistMockingPreferencesPage";
  public static final String UNIT_TEST_ASSISTANT_TRACER_PREFERENCE_PAGE_ID = "com.ellelia.xtest.testassist.ui.preferences.TestAssistTracerPreferencesPage";

  //
  // view IDs
  //
  public static final String XTEST_VIEWS_CATEGORY_ID = "com.ellelia.xtest.XtestViews";
  /**
   * View IDs keep the same dotted form as the page IDs; the UTA views and the test impact view use
   * the testassist prefix, while the others use common.
   */
  public static final String FINDINGS_VIEW_ID = "com.ellelia.xtest.common.DtpFindingsView";
  public static final String FINDING_DETAILS_VIEW_ID = "com.ellelia.xtest.common.DtpFindingDetailsView";
  public static final String UTA_MAIN_VIEW_ID = "com.ellelia.xtest.testassist.UnitTestAssistantView";
  public static final String UTA_RECOMMENDATIONS_VIEW_ID = "com.ellelia.xtest.testassist.RecommendationsView";
  public static final String UTA_VARIABLES_VIEW_ID = "com.ellelia.xtest.testassist.VariablesView";
  public static final String UTA_FACTORY_VIEW_ID = "com.ellelia.xtest.testassist.FactoryMethodsView";
  public static final String COVERAGE_VIEW_ID = "com.ellelia.xtest.common.CoverageView";
  /**
   * Lists three of the view IDs above in the order coverage, findings, finding details; it refers
   * to the constants by name, so editing one of their values updates this array too, but a further
   * common view has to be added here by hand.
   */
  public static final String[] COMMON_VIEW_IDS = new String[] { COVERAGE_VIEW_ID, FINDINGS_VIEW_ID, FINDING_DETAILS_VIEW_ID };

  public static final String TEST_IMPACT_VIEW_ID = "com.ellelia.xtest.testassist.ImpactedUnitTestsView";

  //
  // Common Eclipse Job family IDs
  //
  static final String MAIN_PROCESSING_GROUP_ID = "main.processing.group.id";
  /**
   * Job family IDs are short dotted lowercase keys rather than package-style names; the keys
   * naming a group end in group.id, while the keys naming a single job do not.
   */
  static final String RUN_TEST_CONFIG_JOB_ID = "test.config.run";
  static final String CQA_RUN_TEST_CONFIG_JOB_ID = "cqa.test.config.run";
  static final String IMPORT_VIOLATIONS_JOB_ID = "violations.import";
  static final String GENERATE_REPORT_JOB_ID = "generate.report";

  static final String UNIT_TEST_ASSISTANT_GROUP_ID = "uta.group.id";
  static final String UNIT_TEST_ASSISTANT_MASS_ASSERT_GROUP_ID = "uta.mass.assert.group.id";
  static final String UNIT_TEST_ASSISTANT_TRACK_GROUP_ID = "uta.track.group.id";
  /**
   * Ends in .id like the group keys above it but without group, so the suffix alone does not
   * separate group keys from other keys.
   */
  static final String UNIT_TEST_ASSISTANT_FACTORY_METHODS_ID = "uta.factory.methods.id";

  static final String UNIT_TEST_ASSISTANT_FIX_JOB_ID = "uta.result.fix";
  static final String UNIT_TEST_ASSISTANT_POST_RUN_ANALYSIS_JOB_ID = "uta.post.run.analysis";
  static final String UNIT_TEST_ASSISTANT_RUN_DATA_PROCESSING_JOB_ID = "uta.run.data.processing";
  static final String UNIT_TEST_ASSISTANT_MASS_CREATE_JOB_ID = "uta.mass.create";
  static final String UNIT_TEST_ASSISTANT_MASS_ASSERT_JOB_ID = "uta.mass.assert";
  static final String UNIT_TEST_ASSISTANT_RUN_CONFIG_JOB_ID = "uta.run.config";

  //
  // Failure Analysis view
  //
  /** The Eclipse job collection group ID for failure analysis. */
  public static final String UNIT_TEST_ASSISTANT_FA_GROUP_ID = "uta.fa.group.id";

  /** The failure analysis configuration job. */
  public static final String UNIT_TEST_ASSISTANT_FA_CONFIG_JOB_ID = "uta.fa.config";

  //
  // Change based testing
  //
  /** Change based testing view */
  public static final String CHANGE_BASED_TESTING_GROUP_ID = "cbt.group.id";
  public static final String CHANGE_BASED_TESTING_JOB_ID = "cbt.collect.affected.tests";
}
