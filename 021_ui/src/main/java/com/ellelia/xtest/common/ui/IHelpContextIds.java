/*
 * Collects the help context identifiers for views, preference pages, configuration tabs, wizard
 * pages and a dialog as String constants, each implicitly public, static and final in the
 * interface. Every value is lowercase with underscores, begins with xtest_ and ends with
 * _context_id, even where the Java name ends in VIEW_ID instead of CONTEXT_ID. The values are
 * compile-time constants, so code that reads them holds an inlined copy and must be recompiled
 * after a value changes.
 */
package com.ellelia.xtest.common.ui;

/**
 * Contains all the help context ids associated with the plugins defined.
 * Using these ids you may ask for context sensitive help.
 */
public interface IHelpContextIds
{
  /**
   * The value says taskview although the constant says RESULTS, so a text search for one will not
   * find the other.
   */
  public static final String RESULTS_VIEW_CONTEXT_ID = "xtest_taskview_context_id";
  public static final String CODEREVIEWISSUE_VIEW_CONTEXT_ID = "xtest_codereviewissueview_context_id";
  /**
   * Same name as ICommonUIConstants.COVERAGE_VIEW_ID but a different value; a class that
   * implements both interfaces must qualify the name, since an unqualified reference is ambiguous
   * and does not compile.
   */
  public static final String COVERAGE_VIEW_ID = "xtest_coverage_view_context_id";
  public static final String AVAILABLE_OBJECTS_VIEW_CONTEXT_ID = "xtest_available_objects_view_context_id";
  public static final String OBJECTS_REPOSITORY_VIEW_CONTEXT_ID = "xtest_objects_repository_view_context_id";
  public static final String METRICS_VIEW_CONTEXT_ID = "xtest_metrics_view_context_id";
  public static final String TASKASSISTANT_VIEW_CONTEXT_ID = "xtest_taskassistantview_context_id";
  public static final String TASKEXPLORER_VIEW_CONTEXT_ID = "xtest_taskexplorerview_context_id";
  /**
   * As with the results view, the value says testcaseexplorer while the constant says TESTCASES.
   */
  public static final String TESTCASES_VIEW_CONTEXT_ID = "xtest_testcaseexplorer_context_id";
  /**
   * This constant and the next end in VIEW_ID in Java, yet their values still carry the
   * _context_id suffix like the rest.
   */
  public static final String SUPPRESSION_VIEW_ID = "xtest_suppressions_context_id";
  public static final String TESTPROGRESS_VIEW_ID = "xtest_testprogressview_context_id";

  /**
   * Most preference page values mirror their constant names: the name without CONTEXT_ID is
   * lowercased and placed between xtest_ and _context_id, so
   * GENERAL_SETTINGS_PREFERENCE_PAGE_CONTEXT_ID becomes
   * xtest_general_settings_preference_page_context_id.
   */
  public static final String GENERAL_SETTINGS_PREFERENCE_PAGE_CONTEXT_ID = "xtest_general_settings_preference_page_context_id";
  public static final String AUTHORS_PREFERENCE_PAGE_CONTEXT_ID = "xtest_authors_preference_page_context_id";
  public static final String CODEREVIEW_PREFERENCE_PAGE_CONTEXT_ID = "xtest_codereview_preference_page_context_id";
  /**
   * Departs from that pattern: the value contains preference_page although the constant name has
   * only PAGE.
   */
  public static final String CODEREVIEW_TEAMSETTINGS_PAGE_CONTEXT_ID = "xtest_codereview_teamsettings_preference_page_context_id";
  public static final String CONFIGURATIONS_PREFERENCE_PAGE_CONTEXT_ID = "xtest_configurations_preference_page_context_id";
  public static final String CONSOLE_PREFERENCE_PAGE_CONTEXT_ID = "xtest_console_preference_page_context_id";
  public static final String MAIL_SETTINGS_PREFERENCE_PAGE_CONTEXT_ID = "xtest_mail_settings_preference_page_context_id";
  public static final String GLOBAL_DATA_SOURCES_PREFERENCE_PAGE_CONTEXT_ID = "xtest_global_data_sources_preference_page_context_id";
  public static final String MJUNITPR_PREFERENCE_PAGE_CONTEXT_ID = "xtest_mjunitpr_preference_page_context_id";
  public static final String JDBC_DRIVERS_PREFERENCE_PAGE_CONTEXT_ID = "xtest_jdbc_drivers_preference_page_context_id";

  public static final String LICENSE_PREFERENCE_PAGE_CONTEXT_ID = "xtest_license_preference_page_context_id";
  public static final String RESULTS_PREFERENCE_PAGE_CONTEXT_ID = "xtest_results_preference_page_context_id";
  public static final String RESULTS_GOALS_PREFERENCE_PAGE_CONTEXT_ID = "xtest_results_goals_preference_page_context_id";
  public static final String GRS_PREFERENCE_PAGE_CONTEXT_ID = "xtest_grs_preference_page_context_id";
  public static final String DTP_PREFERENCE_PAGE_CONTEXT_ID = "xtest_dtp_preference_page_context_id";
  public static final String REPORT_CENTER_PREFERENCE_PAGE_CONTEXT_ID = "xtest_report_center_preference_page_context_id";
  public static final String GRS_TASK_ASSISTANT_PREFERENCE_PAGE_CONTEXT_ID = "xtest_grs_task_assistant_preference_page_context_id";
  public static final String REPORTS_PREFERENCE_PAGE_CONTEXT_ID = "xtest_reports_preference_page_context_id";
  /**
   * Extends the reports page value with an email segment placed before _context_id.
   */
  public static final String REPORTS_PREFERENCE_PAGE_EMAIL_CONTEXT_ID = "xtest_reports_preference_page_email_context_id";
  public static final String SCOPE_PREFERENCE_PAGE_CONTEXT_ID = "xtest_scope_preference_page_context_id";
  public static final String SCOPE_AUTHORSHIP_MAPPING_PREFERENCE_PAGE_CONTEXT_ID = "xtest_scope_authorship_mapping_preference_page_context_id";
  public static final String SOURCE_CONTROLS_PREFERENCE_PAGE_CONTEXT_ID = "xtest_source_controls_preference_page_context_id";
  public static final String TEAM_PREFERENCE_PAGE_CONTEXT_ID = "xtest_team_preference_page_context_id";
  public static final String TECHNICAL_SUPPORT_PREFERENCE_PAGE_CONTEXT_ID = "xtest_technical_support_preference_page_context_id";
  public static final String CHANGED_FILES_PREFERENCE_PAGE_CONTEXT_ID = "xtest_changed_files_preference_page_context_id";
  public static final String SCANNER_INTERACTIVE_SETTINGS_PREFERENCE_PAGE_CONTEXT_ID = "xtest_scanner_interactive_settings_preference_page_context_id";
  public static final String EXPORT_TEAM_DATA_PREFERENCE_PAGE_CONTEXT_ID = "xtest_export_team_data_preference_page_context_id";
  public static final String GRS_RESOURCE_PREFERENCE_PAGE_CONTEXT_ID = "xtest_grs_resource_preference_page_context_id";
  public static final String SINGLE_DATASOURCE_PREFERENCE_PAGE_CONTEXT_ID = "xtest_single_datasource_preference_page_context_id";

  /**
   * The trailing $NON-NLS-1$ marker tells Eclipse string-externalization checks to ignore this
   * literal; it is the only constant here that carries one.
   */
  public static final String TEST_CONFIG_CONTEXT_ID = "xtest_testconfiguration_context_id"; //$NON-NLS-1$
  /**
   * Configuration tab values follow the form xtest_<tab>_tab_config_context_id, where
   * CODE_REVIEW_SCANNER appears as codereview_scanner.
   */
  public static final String SCOPE_TAB_CONTEXT_ID = "xtest_scope_tab_config_context_id";
  public static final String STANDARDS_TAB_CONTEXT_ID = "xtest_standards_tab_config_context_id";
  public static final String GENERATION_TAB_CONTEXT_ID = "xtest_generation_tab_config_context_id";
  public static final String COMMON_TAB_CONTEXT_ID = "xtest_common_tab_config_context_id";
  public static final String GOALS_TAB_CONTEXT_ID = "xtest_goals_tab_config_context_id";
  public static final String EXECUTION_TAB_CONTEXT_ID = "xtest_execution_tab_config_context_id";
  public static final String METRICS_TAB_CONTEXT_ID = "xtest_metrics_tab_config_context_id";
  public static final String CODE_REVIEW_SCANNER_TAB_CONTEXT_ID = "xtest_codereview_scanner_tab_config_context_id";

  /**
   * The three wizard page values share the xtest_tcp_wizard_ prefix and end in _page_context_id,
   * while their constant names leave out tcp_wizard.
   */
  public static final String START_PAGE_CONTEXT_ID = "xtest_tcp_wizard_start_page_context_id";
  public static final String TYPE_SELECTION_CONTEXT_ID = "xtest_tcp_wizard_type_selection_page_context_id";
  public static final String EXCEL_SETTINGS_CONTEXT_ID = "xtest_tcp_wizard_excel_settings_page_context_id";

  public static final String OUTLINE_VIEW_CONTEXT_ID = "xtest_test_class_outline_view_context_id";

  public static final String BROWSER_TESTING_PREFERENCE_PAGE_CONTEXT_ID = "xtest_browser_testing_preference_page_context_id";

  public static final String MIME_HEADERS_PREFERENCE_PAGE_CONTEXT_ID = "xtest_mime_headers_preference_page_context_id";
  public static final String SCHEMA_IMPORT_PREFERENCE_PAGE_CONTEXT_ID = "xtest_schema_import_preference_page_context_id";
  public static final String SOAP_SCHEMA_IMPORT_PREFERENCE_PAGE_CONTEXT_ID = "xtest_soap_schema_import_preference_page_context_id";
  public static final String NAME_VALUE_PAIR_PREFERENCE_PAGE_CONTEXT_ID = "xtest_name_value_pair_preference_page_context_id";
  public static final String MODIFY_WRITABLE_COLUMN_PREFERENCE_PAGE_CONTEXT_ID = "xtest_modify_writable_column_preference_page_context_id";
  public static final String MODIFY_ALTER_HEADER_PREFERENCE_PAGE_CONTEXT_ID = "xtest_modify_alter_header_preference_page_context_id";
  /**
   * The only dialog context here; its value keeps the same xtest_ prefix and _context_id suffix as
   * the page and view values.
   */
  public static final String LITERAL_XML_DIALOG_CONTEXT_ID = "xtest_literal_xml_dialog_context_id";
}
