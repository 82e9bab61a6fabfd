package com.ellelia.xtest.common.ui.configs.actions;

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

  public static String AddToFavoritesConfigAction_WarningMessage;
  public static String AddToFavoritesConfigAction_WarningTitle;
  public static String ConfigTreeActionProvider_AddToFavoritesActionLabel;
  public static String ConfigTreeActionProvider_DeleteActionLabel;
  public static String ConfigTreeActionProvider_DuplicateActionLabel;
  public static String ConfigTreeActionProvider_EditActionLabel;
  public static String ConfigTreeActionProvider_EditActionLabel_OpenInDtp;
  public static String ConfigTreeActionProvider_EditAsTextActionLabel;
  public static String ConfigTreeActionProvider_NewActionGroupLabel;
  public static String ConfigTreeActionProvider_RefreshActionLabel;
  public static String ConfigTreeActionProvider_TestConfigurationEditor;
  public static String ConfigTreeActionProvider_UploadToDtpActionLabel;
  public static String ConfigTreeActionProvider_ViewActionLabel;
  public static String DeleteConfigAction_CannotDeleteConfig;
  public static String DeleteConfigAction_ConfirmDeleteQuestion;
  public static String DeleteConfigAction_ConfirmDeleteTitle;
  public static String DuplicateActionLabel_RuleMapWarning_Message;
  public static String DuplicateActionLabel_RuleMapWarning_Title;
  public static String DuplicateConfigAction_CannotDuplicateConfig;
  public static String EditConfigAction_CannotObtainConfigUrl;
  public static String EditConfigAction_CannotSaveEditedConfig;
  public static String EditConfigAction_ContentsLabel;
  public static String EditConfigAction_DialogTitle;
  public static String EditConfigAction_FolderLabel;
  public static String EditConfigAction_FolderTooltip;
  public static String EditConfigAction_NameLabel;
  public static String EditConfigDialog_ConfigNameEmpty;
  public static String EditConfigDialog_ConfigNameExists;
  public static String EditConfigDialog_InvalidChars;
  public static String EditConfigDialog_RuleDocNotSet;
  public static String EditConfigDialog_ShowRuleDoc;
  public static String EditInBrowserConfigAction_CannotObtainUrl;
  public static String EditInBrowserConfigAction_CannotObtainUrl_PropertiesFilePathUnavailable;
  public static String EditInBrowserConfigAction_CannotObtainUrl_ServiceUnavailable;
  public static String NewConfigAction_CannotCreateConfig;
  public static String UploadConfigAction_ActionNotSupportedOnCurrentVersion;
  public static String UploadConfigAction_CannotConnectToServer;
  public static String UploadConfigAction_CannotUploadConfig;
  public static String UploadConfigAction_CannotUploadConfig2;
  public static String UploadToDtpAction_RuleMapWarning_Message;
  public static String UploadToDtpAction_RuleMapWarning_Title;
  public static String ConfigTreeActionProvider_SetActiveActionLabel;
}
