/*
 * Turns a selected configuration into a copy under the "dtp" protocol and uploads its source
 * properties through an XRestConfigUploadClient. isEnabled checks the preferences, the provider of
 * type IDtpTestConfigurationDataProvider and engine support. isVisible hides the action for
 * configurations already under "dtp" and for lazy configurations that carry an error. run
 * validates its inputs, connects, picks a free URL, creates the new configuration and serializes
 * the original's properties. The upload itself is deferred to a ProviderNode.OnLoad callback that
 * runs after refreshProtocol reloads the node. On success, the provider info is updated and a
 * warning dialog appears if user custom rules exist.
 */
package com.ellelia.xtest.common.ui.configs.actions;

import com.ellelia.xtest.common.configs.ConfigurationUrl;
import com.ellelia.xtest.common.configs.IDtpTestConfigurationDataProvider;
import com.ellelia.xtest.common.configs.ILazyTestConfiguration;
import com.ellelia.xtest.common.configs.IStorableTestConfiguration;
import com.ellelia.xtest.common.configs.ITestConfigurationsService2;
import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.IDtpPreferences;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.dtp.XRestConfigUploadClient;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.preferences.FormattedProperties;
import com.ellelia.xtest.common.preferences.IConfigurationPreferences;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.configs.ConfigNode;
import com.ellelia.xtest.common.ui.configs.ConfigTreeInput;
import com.ellelia.xtest.common.ui.configs.ProviderNode;
import com.ellelia.xtest.common.ui.dialogs.DialogSeverity;
import com.ellelia.xtest.common.ui.dialogs.IXDialogsFactory;
import com.ellelia.xtest.common.ui.dialogs.IXMessageDialog;
import com.ellelia.xtest.common.ui.util.InstalledToolsUtil;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationDataProvider;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

/**
 * Uploads a configuration to DTP.
 */
public class UploadConfigAction extends AbstractConfigTreeAction {

  /**
   * Create a new instance of UploadConfigAction.
   * 
   * @param input The ConfigTreeInput instance used to
   *              locate this action.
   */
  public UploadConfigAction( ConfigTreeInput input ) {
    super( Messages.ConfigTreeActionProvider_UploadToDtpActionLabel, input );
  }

  /**
   * The action is enabled only if DTP and the DTP provider are enabled
   * and the enabled tool is supported by the provider.
   */
  @Override
  public boolean isEnabled() {
    IDtpPreferences preferences = PreferencesServiceUtil.getPreferences( IDtpPreferences.class,
                                                                                          UIServiceContext.get() );
    // Missing preferences are handled the same as disabled ones.
    if ( preferences == null || ! preferences.isEnabled() ) {
      return false;
    }

    // Check if DTP provider is enabled
    ITestConfigurationDataProvider provider = getDtpProvider();
    if ( provider == null || ! provider.isEnabled() ) {
      return false;
    }
    // Even with everything else enabled, the action stays disabled unless the provider supports
    // the currently enabled engine.
    if( getEnabledSupportedToolIdentifier() != null ) {
      return true;
    }
    return false;
  }

  @Override
  public boolean isVisible() {
    ConfigNode node = getSelectedSingleConfigNode();
    if ( node == null ) {
      return false;
    }

    ITestConfiguration testConfig = node.getConfig();
    ConfigurationUrl configUrl = new ConfigurationUrl( testConfig.getConfigurationUrl() );
    // The check uses equals, so only the exact lowercase "dtp" protocol hides the action.
    if ( "dtp".equals( configUrl.getProtocol() ) ) { //$NON-NLS-1$
      return false;
    }

    if( testConfig instanceof ILazyTestConfiguration ) {
      // A lazy configuration with a null or empty error message stays visible; only a non-empty
      // message hides it.
      if( ! UString.isEmpty( ((ILazyTestConfiguration)testConfig).getErrorMessage() ) ) {
        return false;
      }
    }

    return true;
  }

  @Override
  public void run() {
    ITestConfigurationsService2 service = _input.getService();
    ConfigNode node = getSelectedSingleConfigNode();
    String enabledToolIdentifier = getEnabledSupportedToolIdentifier();
    // Any one missing precondition gives the same generic message, so the user is not told which
    // check failed.
    if ( service == null || node == null || enabledToolIdentifier == null ) {
      ConfigActionsUtil.notifyFromAction( this, Messages.UploadConfigAction_CannotUploadConfig );
      return;
    }


    IDtpServiceRegistry registry = ServiceUtil.getService( IDtpServiceRegistry.class, UIServiceContext.get() );
    boolean bUploadClientSupported = false;
    try {
      // A DtpException is logged, and the flag stays false, so the failure is reported as an
      // unsupported server version.
      bUploadClientSupported = XRestConfigUploadClient.isClientSupported( registry );
    } catch( DtpException e ) {
      Logger.getLogger().error( e );
    }
    if( !bUploadClientSupported ) {
      ConfigActionsUtil.notifyFromAction( this, Messages.UploadConfigAction_ActionNotSupportedOnCurrentVersion );
      return;
    }

    XRestConfigUploadClient client = XRestConfigUploadClient.create( registry );
    if ( client == null ) {
      ConfigActionsUtil.notifyFromAction( this, Messages.UploadConfigAction_CannotConnectToServer );
      return;
    }

    ITestConfiguration originalConfig = node.getConfig();
    ConfigurationUrl originalUrl = new ConfigurationUrl( originalConfig.getConfigurationUrl() );
    // The new URL is built from the enabled tool identifier, the "dtp" protocol and the original
    // name, and nextFreeUrl is asked for one not yet used in the service.
    ConfigurationUrl newUrl = ConfigActionsUtil.nextFreeUrl( enabledToolIdentifier,
                                                              "dtp", //$NON-NLS-1$
                                                              originalConfig.getName(),
                                                              service );
    if (newUrl == null) {
      Logger.getLogger().error( "Unable to obtain next free url for: " + originalUrl.toExternalForm() );
      ConfigActionsUtil.notifyFromAction( this, Messages.UploadConfigAction_CannotUploadConfig );
      return;
    }

    // The new configuration is created at the free URL with the original passed as its basis. A
    // null result aborts the action before anything is uploaded.
    ITestConfiguration newConfig = service.createConfiguration( newUrl.toExternalForm(), originalConfig );
    if (newConfig == null) {
      ConfigActionsUtil.notifyFromAction( this, Messages.UploadConfigAction_CannotUploadConfig );
      return;
    }
    String sConfigProperties;
    try {
      // The payload is read from the original configuration, not from newConfig.
      sConfigProperties = getSourceProperties( originalConfig );
    } catch( IOException e ) {
      Logger.getLogger().error( e );
      ConfigActionsUtil.notifyFromAction( this, Messages.UploadConfigAction_CannotUploadConfig );
      return;
    }

    UploadConfigOnLoadAction uploadConfigOnLoadAction = new UploadConfigOnLoadAction( client,
                                                                                      enabledToolIdentifier,
                                                                                      sConfigProperties,
                                                                                      newConfig );
    // The upload runs only after the protocol of newConfig has been reloaded. The select action
    // from getSelectOnLoadAction is passed along as the third argument.
    refreshProtocol( newConfig, uploadConfigOnLoadAction, getSelectOnLoadAction( newConfig ) );
  }

  /**
   * This is a non-static inner class so it can call getDtpProvider and pass
   * UploadConfigAction.this when notifying.
   */
  private class UploadConfigOnLoadAction implements ProviderNode.OnLoad {

    XRestConfigUploadClient _client;
    String _sTool;
    String _sPayload;
    ITestConfiguration _uploadedConfig;

    private UploadConfigOnLoadAction( XRestConfigUploadClient client,
                                      String sTool,
                                      String sPayload,
                                      ITestConfiguration uploadedConfig ) {
      _client = client;
      _sTool = sTool;
      _sPayload = sPayload;
      _uploadedConfig = uploadedConfig;
    }

    @Override
    public void call( ProviderNode loaded ) {
      try {
        // The configuration is uploaded under the tool identifier and the new configuration's
        // name. A false result shows the generic message and skips the info update and the rule
        // map warning.
        boolean result = _client.uploadConfigToDtp( _sTool, _uploadedConfig.getName(), _sPayload );
        if ( !result ) {
          ConfigActionsUtil.notifyFromAction( UploadConfigAction.this, Messages.UploadConfigAction_CannotUploadConfig );
          return;
        }
        // Configuration info is refreshed only after a successful upload, before the rule map
        // check.
        getDtpProvider().updateConfigInfos();
        if( UploadConfigAction.isUserRuleMapSet() ) {
          showRuleMapWarning();
        }
      } catch( DtpException exception ) {
        // The exception text is put into the formatted message so the user sees the server-side
        // reason.
        String sMsg = NLS.getFormatted( Messages.UploadConfigAction_CannotUploadConfig2, new Object[]{ exception.getMessage() } );
        ConfigActionsUtil.notifyFromAction( UploadConfigAction.this, sMsg );
      }
    }
  }

  /**
   * Storable configurations give their source properties, and any other non-null configuration
   * gives getProperties. A null configuration or null properties yields an empty string, which is
   * still uploaded as an empty payload.
   */
  private static String getSourceProperties( ITestConfiguration config ) throws IOException {
    Properties properties = null;
    if( config instanceof IStorableTestConfiguration ) {
      properties = ((IStorableTestConfiguration)config).getSourceProperties();
    } else if( null != config ) {
      properties = config.getProperties();
    }
    if (properties == null) {
      return new String();
    }
    // The properties are written to raw bytes and then read back through FormattedProperties to
    // get the payload as text.
    byte[] abContent = FormattedProperties.toRawBytes( properties );
    return new FormattedProperties( abContent ).getRawText();
  }

  /**
   * Returns the first provider of type IDtpTestConfigurationDataProvider in the service's
   * collection. It returns null when there is no service or no matching provider.
   */
  public IDtpTestConfigurationDataProvider getDtpProvider() {
    ITestConfigurationsService2 service = _input.getService();
    if ( service == null ) {
      return null;
    }
    Collection<ITestConfigurationDataProvider> providers = service.getDataProviders();
    for ( ITestConfigurationDataProvider provider : providers ) {
      if ( provider instanceof IDtpTestConfigurationDataProvider ) {
        return (IDtpTestConfigurationDataProvider) provider;
      }
    }
    return null;
  }

  private String getEnabledSupportedToolIdentifier() {
    String sEngineId = InstalledToolsUtil.getEnabledEngineIdentifier();
    IDtpTestConfigurationDataProvider provider = getDtpProvider();
    // The engine identifier is returned only when a provider exists and supports it, and null
    // otherwise. Both isEnabled and run rely on this null.
    if( provider != null && provider.isEngineSupported( sEngineId ) ) {
      return sEngineId;
    }
    return null;
  }

  /**
   * Builds a warning-severity message dialog from the application's dialog factory and opens it.
   */
  private static void showRuleMapWarning() {
    IXDialogsFactory factory = UUIApplication.get().getXDialogsFactory();

    IXMessageDialog messageDialog = factory.createMessageDialog();
    messageDialog.setSeverity( DialogSeverity.Warning );

    messageDialog.setTitle( Messages.UploadToDtpAction_RuleMapWarning_Title );
    messageDialog.setMessage( Messages.UploadToDtpAction_RuleMapWarning_Message );
    messageDialog.open();
  }

  /**
   * Returns true only when the custom rules location is non-empty, names an existing directory,
   * and that directory holds a rule map or rule files.
   */
  private static boolean isUserRuleMapSet() {
    IConfigurationPreferences preferences = PreferencesServiceUtil.getPreferences( IConfigurationPreferences.class,
                                                                                                              UIServiceContext.get() );
    if(preferences == null) {
      return false;
    }
    String userRuleMapLocation = preferences.getUserCustomRulesLocation();
    if( !UString.isNonEmpty( userRuleMapLocation ) ) {
      return false;
    }

    File userRuleMapDir = new File( userRuleMapLocation );
    if( !userRuleMapDir.isDirectory() ) {
      return false;
    }

    return isUserRuleMapSet( userRuleMapDir );
  }

  private static boolean isUserRuleMapSet( File userRuleMapDir ) {
    // A rulemap.xml file alone is enough, and it is checked first so the directory is only listed
    // when that file is absent.
    File ruleMapFile = new File( userRuleMapDir, "rulemap.xml" ); //$NON-NLS-1$
    if( ruleMapFile.isFile() ) {
      return true;
    }

    File[] customRules = userRuleMapDir.listFiles( new FileFilter() {
      @Override
      public boolean accept( File pathname ) {
        // The suffix match ignores case, so a file named Custom.RULE counts.
        if( pathname != null && pathname.getName().toLowerCase().endsWith( ".rule" ) ) { //$NON-NLS-1$
          return true;
        }
        return false;
      }
    } );
    // listFiles returns null on an I/O error, and that case is treated the same as finding no rule
    // files.
    if( customRules != null && customRules.length > 0 ) {
      return true;
    }

    return false;
  }

}
