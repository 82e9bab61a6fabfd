package com.ellelia.xtest.common.ui.preferences;

import com.ellelia.xtest.common.LocalSettingsUtil;
import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.localsettings.compatibility.LocalSettingsCompatibilityUtil;
import com.ellelia.xtest.common.localsettings.validation.LocalSettingsValidator;
import com.ellelia.xtest.common.localsettings.validation.LocalSettingsValidatorUtil;
import com.ellelia.xtest.common.preferences.FormattedProperties;
import com.ellelia.xtest.common.preferences.IPreferences;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.preferences.PropertiesUtil;
import com.ellelia.xtest.common.preferences.SortedProperties;
import com.ellelia.xtest.common.ui.IShell;
import com.ellelia.xtest.common.ui.UActivities;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.dialogs.IXDialogsFactory;
import com.ellelia.xtest.common.ui.dialogs.IXMessageDialog;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsProvider;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsTypes;
import com.ellelia.xtest.preference.api.localsettings.LocalSettingsKey;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * A class aggregating local settings related operations.
 * Currently it can perform local settings import and export.
 */
public final class LocalSettingsUI
{
  /**
   * Holds only static helpers, so it is never instantiated.
   */
  private LocalSettingsUI() {}

  /**
   * Exports local settings of all preferences registered for user interface.
   *
   * @param toFile       target file to which local settings should be written.
   * @param exportMode   determines local settings that will be exported based on their export settings.
   * @param bExportAdditionalSettings Export also additional local settings from application
   */
  public static void exportLocalSettings( File toFile, ILocalSettingsTypes.ExportImportType exportMode,
                                          boolean bExportAdditionalSettings )
  {
    UIServiceContext defaultContext = UIServiceContext.get();

    Set<String> providerLocalSettingsKeys = new HashSet<String>();

    List<IPreferences> preferencesList = PreferencesServiceUtil.getPreferencesWithLocalSettings( defaultContext );

    Properties toExportRaw = new Properties();

    for( IPreferences preferences : preferencesList ) {
      if( preferences == null ) {
        continue;
      }

      ILocalSettingsProvider lsProvider = preferences.getLocalSettingsProvider();
      if( lsProvider == null ) {
        // Skip preferences page if it doesn't have local settings provider assigned - don't export anything for this page.
        continue;
      }

      // Only pages listed in the UI provider table are exported; other pages with a provider are
      // skipped.
      if( isUILocalSettingsProvider( preferences.getId() ) ) {
        Properties settings = lsProvider.exportSettings( defaultContext.getStore(), exportMode );
        PropertiesUtil.safeCopyProperties( settings, toExportRaw );

        // memorize keys so we can later ignore additional settings with same key
        List<LocalSettingsKey> keys = lsProvider.getKeys();
        for( LocalSettingsKey lsKey : keys ) {
          providerLocalSettingsKeys.add( lsKey.getLocalsettingsKey() );
        }
      }
    }

    if( bExportAdditionalSettings ) {
      try {
        final Properties userProperties = UIServiceContext.getAdditionalLocalSettings();
        for( Enumeration<?> names = userProperties.propertyNames(); names.hasMoreElements(); ) {
          String sName = (String)names.nextElement();
          // A key already exported by a UI provider wins over an additional setting with the same
          // name; the duplicate is dropped here and a warning is logged.
          if( providerLocalSettingsKeys.contains( sName ) ) {
            // skip this setting from user properties  - it has been already found in provider
            userProperties.remove( sName );
            Logger.getLogger().warn( "Additional localsetting " + sName + " overwrite UI setting." );
          }
        }
        // Copied after the provider settings, but duplicates were removed above, so nothing
        // written by a provider is replaced here.
        PropertiesUtil.safeCopyProperties( userProperties, toExportRaw );
      }
      catch( IOException ex ) {
        Logger.getLogger().error( "Failed exporting additional local settings.", ex );
      }
    }

    // The raw settings are copied into a sorted container so the stored file lists keys in a
    // stable order regardless of provider iteration order.
    SortedProperties toExport = new SortedProperties(true);
    PropertiesUtil.safeCopyProperties( toExportRaw, toExport );

    boolean bSuccess = false;
    FileOutputStream stream = null;
    try {
      // Opened in append mode, so an existing file keeps its contents and this export is added
      // after them; callers wanting a fresh file must delete it first.
      stream = new FileOutputStream( toFile, true );
      toExport.store( stream, "Exported local settings" ); //$NON-NLS-1$
      Logger.getLogger().info( "Appended exported localsettings to " + toFile ); //$NON-NLS-1$
      bSuccess = true;
    }
    catch( FileNotFoundException ex ) {
      Logger.getLogger().error( ex );
    }
    catch( IOException ex ) {
      Logger.getLogger().error( ex );
    }
    finally {
      UIO.close( stream );
    }

    // The result dialog is shown on every path, including when writing failed.
    final IXDialogsFactory dialogsFactory = UUIApplication.get().getXDialogsFactory();
    final IXMessageDialog messageDialog = dialogsFactory.createMessageDialog();
    messageDialog.setTitle( Messages.SHARE_PREFERENCES_TITLE );
    if( bSuccess ) {
      messageDialog.setMessage( Messages.SHARE_PREFERENCES_SUCCESSFULLY_MSG );
    }
    else {
      messageDialog.setMessage( Messages.SHARE_PREFERENCES_FAILED_MSG );
    }
    messageDialog.open();
  }

  /**
   * Imports local settings into all preferences registered for user interface.
   *
   * @param fromFile    file with local settings to import.
   * @param bDisableValidation if <code>true</code> local settings validation is disabled.
   * @param bImportAdditionalSettings  imports also not used local settings into additional
   *                                   properties file
   * @param shell       parent shell &mdash; may be null.
   */
  public static void importLocalSettings( File fromFile,
                                          boolean bDisableValidation,
                                          boolean bImportAdditionalSettings,
                                          IShell shell )
  {
    Properties properties = null;
    // A missing or unreadable file leaves properties null and is reported as "nothing to import"
    // rather than raising an error.
    if( fromFile.exists() && fromFile.canRead() ) {
      try {
        properties = LocalSettingsUtil.load( fromFile );
      }
      catch( IOException ex ) {
        // log, but don't directly inform user
        Logger.getLogger().warn( ex );
      }
    }

    // An empty file is treated the same as an unreadable one, so the provider import is never run
    // with no input.
    if( properties == null || properties.isEmpty() ) {
      showImportResult( false, null, shell );
    } else {
      importLocalSettings(properties, bDisableValidation, bImportAdditionalSettings, shell);
    }
  }
  
  /**
   * Imports local settings into all preferences registered for user interface.
   *
   * @param fromProperties   Properties which contains local settings to import.
   * @param bDisableValidation if <code>true</code> local settings validation is disabled. 
   * @param bImportAdditionalSettings imports also not used local settings into additional
   *                                  properties file
   * @param shell      parent shell &mdash; may be null.
   */
  public static void importLocalSettings( Properties fromProperties,
                                          boolean bDisableValidation,
                                          boolean bImportAdditionalSettings,
                                          IShell shell )
  {
    // Delegates with the result dialog enabled.
    importLocalSettings(fromProperties, bDisableValidation, bImportAdditionalSettings, true, shell);
  }

  /** Import local settings
   * @param fromProperties
   * @param bDisableValidation
   * @param bImportAdditionalSettings
   * @param bShowImportResult
   * @param shell
   * @return <code>true</code> if changes were applied to IParasoftPreferences, otherwise <code>false</code>
   */
  public static boolean importLocalSettings( Properties fromProperties,
                                          boolean bDisableValidation,
                                          boolean bImportAdditionalSettings,
                                          boolean bShowImportResult,
                                          IShell shell )
  {
    final UIServiceContext defaultContext = UIServiceContext.get();
    final List<IPreferences> preferencesList = PreferencesServiceUtil.getPreferencesWithLocalSettings( defaultContext );
    final IParasoftPreferenceStore store = defaultContext.getStore();
    
    final Set<String> providerLocalSettingsKeys = new HashSet<String>();

    boolean bImported = false;
    Properties validProperties = null;
    List<String> validationProblemsMessages = null;

    // Runs before validation so that both validation and import see the properties after the
    // compatibility check.
    LocalSettingsCompatibilityUtil.checkCompatibility( fromProperties, defaultContext.getConsole() );
    
    // When validation runs, only settings with OK status are imported; all others are dropped and
    // their problem messages are shown instead.
    if( !bDisableValidation && LocalSettingsValidatorUtil.shouldValidate( fromProperties ) ) {
      validProperties = new Properties();
      LocalSettingsValidatorUtil.ValidationResults validationResults = LocalSettingsValidatorUtil.validate( 
        defaultContext.getPreferences(), fromProperties, defaultContext.getConsole() );
      Collection<LocalSettingsValidator.ValidationResult> okSettings = validationResults.get( LocalSettingsValidator.ValidationStatus.OK );
      if( okSettings != null ) {
        for( LocalSettingsValidator.ValidationResult okSetting : okSettings ) {
          validProperties.setProperty( okSetting.getKey(), okSetting.getValue() );
        }
      }
      validationProblemsMessages = validationResults.getProblemMessages();
    } else {
      // Without validation the caller's properties are used as given, so later steps read the same
      // object.
      validProperties = fromProperties;
    }

    for( IPreferences preferences : preferencesList ) {
      ILocalSettingsProvider lsProvider = preferences.getLocalSettingsProvider();
      if( lsProvider == null ) {
        // Skip preferences page if it doesn't have local settings provider assigned - don't import anything to this page.
        continue;
      }

      if( isUILocalSettingsProvider( preferences.getId() ) ) {
        lsProvider.importSettings( validProperties, store );
        // memorize keys so we can later ignore additional settings with same key
        List<LocalSettingsKey> keys = lsProvider.getKeys();
        for( LocalSettingsKey lsKey : keys ) {
          String sKey = lsKey.getLocalsettingsKey();
          // A provider key counts as imported only when the input really contains it; this set
          // also decides which keys are left over for the additional settings.
          if( sKey != null && validProperties.containsKey( sKey ) ) {
            providerLocalSettingsKeys.add( sKey );
            bImported = true;
          }
        }
      }
    }

    // Every valid key not claimed by a UI provider goes into the additional settings, and the
    // whole additional file is replaced, so existing entries missing from this import are lost.
    if( bImportAdditionalSettings ) {
      // import all settings that has not been used by any preference to additional properties
      // note: replace entire file (!)
      final FormattedProperties userLocalSettingsToImport = new FormattedProperties();
      // Sorting here gives a stable key order in the written additional settings.
      SortedProperties sortedSettingsToImport = new SortedProperties( validProperties );
      for( Enumeration<?> names = sortedSettingsToImport.keys(); names.hasMoreElements(); ) {
        String sName = (String)names.nextElement();
        if( !providerLocalSettingsKeys.contains( sName ) ) {
          // import this setting as not used by any provider
          userLocalSettingsToImport.setProperty( sName, sortedSettingsToImport.getProperty( sName ) );
          // Any leftover key marks the import as successful even when no provider claimed a key.
          bImported = true;
        }
      }
      try {
        // Still called when no keys are left over, which replaces the file with an empty set.
        defaultContext.setAdditionalLocalSettings( userLocalSettingsToImport );
      }
      catch( IOException ex ) {
        Logger.getLogger().error( "Failed importing additional app local settings.", ex ); //$NON-NLS-1$
      }
    }

    // log all updates to preferences
    if( bImported ) {
      // Logging runs only when something changed, so a no-op import writes no preference log.
      defaultContext.logPreferences();
    }
    
    if (bShowImportResult) {
      showImportResult( bImported, validationProblemsMessages, shell );
    }
    
    return bImported;
  }
  
  /**
   * Problem messages take precedence over the success or nothing-imported text, so partial imports
   * are reported as such.
   */
  private static void showImportResult( boolean bImported, List<String> messages, IShell shell )
  {
    final IXDialogsFactory dialogsFactory = UUIApplication.get().getXDialogsFactory();
    final IXMessageDialog messageDialog = dialogsFactory.createMessageDialog();
    messageDialog.setShell( shell );
    messageDialog.setTitle( Messages.IMPORT_PREFERENCES_TITLE );
    if( messages != null && messages.size() > 0 ) {
      messageDialog.setMessage( Messages.SOME_PREFERENCES_NOT_IMPORTED_MSG );
      messageDialog.setListMessage( messages );
    } else {
      messageDialog.setMessage( bImported ? Messages.IMPORT_PREFERENCES_SUCCESSFULLY_MSG :
                                            Messages.NO_PREFERENCES_TO_IMPORT_MSG );
    }
    messageDialog.open();
  }

  /**
   * Ids not in the UI provider table are never blocking.
   */
  public static boolean isBlockingVerification( String sPreferencesId ) {
    LocalSettingsUIData uiData = getUILocalSettingsProviders().get( sPreferencesId );
    if( uiData == null ) {
      return false;
    }
    return uiData.isBlockingVerification();
  }

  public static boolean isUILocalSettingsProvider( String sPreferencesId ) {
    return getUILocalSettingsProviders().containsKey( sPreferencesId );
  }

  /**
   * Built lazily on first use with no synchronization; the optional entry depends on the
   * activities enabled when it is first built, and later changes are not reflected.
   */
  private static Map<String, LocalSettingsUIData> _UI_LOCALSETTINGS_PROVIDERS = null;
  private static Map<String, LocalSettingsUIData> getUILocalSettingsProviders() {
    if( _UI_LOCALSETTINGS_PROVIDERS == null ) {
      _UI_LOCALSETTINGS_PROVIDERS = new HashMap<String, LocalSettingsUIData>();
      _UI_LOCALSETTINGS_PROVIDERS.put( "general.preferences.id", new LocalSettingsUIData(true) );
      _UI_LOCALSETTINGS_PROVIDERS.put( "configuration.preferences.id", new LocalSettingsUIData(true) );
      _UI_LOCALSETTINGS_PROVIDERS.put( "console.preferences.id", new LocalSettingsUIData(true) );
      _UI_LOCALSETTINGS_PROVIDERS.put( "dtp.preferences.id", new LocalSettingsUIData(true) );
      _UI_LOCALSETTINGS_PROVIDERS.put( "license.preferences.id", new LocalSettingsUIData(true) );
      _UI_LOCALSETTINGS_PROVIDERS.put( "techsupport.preferences.id", new LocalSettingsUIData(true) );
      _UI_LOCALSETTINGS_PROVIDERS.put( "report.preferences.id", new LocalSettingsUIData(true) );
      _UI_LOCALSETTINGS_PROVIDERS.put( "license.network.advanced.preferences.id", new LocalSettingsUIData(true) );
      Set<String> activites = UActivities.getEnabledActivities( UIServiceContext.get() );
      // The OIDC page is included only when its activity is enabled at build time.
      if( activites.contains( "com.ellelia.xtest.oidc" ) ) {
        _UI_LOCALSETTINGS_PROVIDERS.put( "oidc.preferences.id", new LocalSettingsUIData(true) );
      }
    }
    return _UI_LOCALSETTINGS_PROVIDERS;
  }

  private static final class LocalSettingsUIData {
    private boolean _bBlockingVerification = false;
    private LocalSettingsUIData( boolean bBlockingVerification ) {
      _bBlockingVerification = bBlockingVerification;
    }

    public boolean isBlockingVerification() {
      return _bBlockingVerification;
    }
  }
}
