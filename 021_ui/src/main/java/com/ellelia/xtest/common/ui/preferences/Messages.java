package com.ellelia.xtest.common.ui.preferences;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Localized texts of this package, filled into the static fields by name when the class loads.
 */
public final class Messages extends NLS {

  static {
    NLS.initMessages( Messages.class );
  }

  private Messages() {
  }

  public static String ACTIVATE_CONSOLE_TXT;
  public static String ConfigurationPreferences_ActiveConfigNotFound;
  public static String ConfigurationPreferences_ActiveConfigNotSet;
  public static String ConfigurationPreferences_ActiveConfigStatus;
  public static String ConfigurationPreferences_ConfigsContainerLabel;
  public static String ConfigurationPreferences_Configure_Favorites;
  public static String ConfigurationPreferences_EditRuleMap;
  public static String ConfigurationPreferences_LoadingConfigsStatus;
  public static String ConfigurationPreferences_Locations;
  public static String ConfigurationPreferences_NoFavoritesDialogMessage;
  public static String ConfigurationPreferences_NoFavoritesDialogTitle;
  public static String ConfigurationPreferences_RuleMapEditor;
  public static String ConfigurationPreferences_RulesDoc;
  public static String ConfigurationPreferences_ServiceNotConfigured;
  public static String ConfigurationPreferences_UserConfigs;
  public static String ConfigurationPreferences_UserRuleMap;
  public static String EditLocalSettingsDialog_CanNotParseSettings;
  public static String EditLocalSettingsDialog_UnknownKey;
  public static String EditLocalSettingsDialog_UnknownValue;
  public static String EditLocalSettingsDialog_ValueNeedsTrimming;
  public static String FavoriteConfigsDialog_FavoriteConfigurations;
  public static String FavoriteConfigsPage_MoveDownLabel;
  public static String FavoriteConfigsPage_MoveUpLabel;
  public static String FavoriteConfigsPage_RemoveLabel;
  public static String IMPORT_PREFERENCES_SUCCESSFULLY_MSG;
  public static String IMPORT_PREFERENCES_TITLE;
  public static String NO_PREFERENCES_TO_IMPORT_MSG;
  public static String OUTPUT_VERBOSITY_LEVEL_GROUP;
  public static String PreferencePage_UnsavedPrefsLastNamesSeparator;
  public static String PreferencePage_UnsavedPrefsMessage;
  public static String PreferencePage_UnsavedPrefsNamesSeparator;
  public static String PreferencePage_UnsavedPrefsTitle;
  public static String ReportPreferencePage_ActiveRules;
  public static String ReportPreferencePage_AssocOverview;
  public static String ReportPreferencePage_AuthorsOverview;
  public static String ReportPreferencePage_ContentsGroup;
  public static String ReportPreferencePage_CoverageHighlightPercentage;
  public static String ReportPreferencePage_CoverageHightlightRangeMessage;
  public static String ReportPreferencePage_CustomLocationsGroup;
  public static String ReportPreferencePage_DevErrors;
  public static String ReportPreferencePage_DevReports;
  public static String ReportPreferencePage_Explore;
  public static String ReportPreferencePage_ExploreDialogMessage;
  public static String ReportPreferencePage_ExploreDialogTitle;
  public static String ReportPreferencePage_ExploreTooltip;
  public static String ReportPreferencePage_FileOverview;
  public static String ReportPreferencePage_ReportArchive;
  public static String ReportPreferencePage_ReportFileExt;
  public static String ReportPreferencePage_ReportFilePath;
  public static String ReportPreferencePage_ReportFormat;
  public static String ReportPreferencePage_ReportFormatGroup;
  public static String ReportPreferencePage_ReportsDirectory;
  public static String ReportPreferencePage_SaveChangesFirst;
  public static String ReportPreferencePage_SetupProblems;
  public static String ReportPreferencePage_SetupProblemsBottom;
  public static String ReportPreferencePage_SetupProblemsHidden;
  public static String ReportPreferencePage_SetupProblemsTop;
  public static String ReportPreferencePage_SuppressionsDetails;
  public static String SHARE_PREFERENCES_FAILED_MSG;
  public static String SHARE_PREFERENCES_SUCCESSFULLY_MSG;
  public static String SHARE_PREFERENCES_TITLE;
  public static String SOME_PREFERENCES_NOT_IMPORTED_MSG;
  public static String VERBOSITY_LEVEL_HIGH;
  public static String VERBOSITY_LEVEL_LOW;
  public static String VERBOSITY_LEVEL_NORMAL;
}
