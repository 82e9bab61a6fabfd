/*
 * Tree action that opens the selected stored test configuration in a web-based editor and shows it
 * in the application's browser. isVisible both decides visibility and updates the enabled state
 * and the Edit/View label. run repeats that check, requires a license, and then either opens the
 * editor at once or first waits on a server checker dialog. editTCInBrowser asks
 * ITCWebEditorService for the page URL, using the properties file path, the local custom rules
 * directory and the provider's editable flag.
 */
package com.ellelia.xtest.common.ui.configs.actions;

import com.ellelia.xtest.common.configs.IDtpTestConfigurationDataProvider;
import com.ellelia.xtest.common.configs.IStorableTestConfiguration;
import com.ellelia.xtest.common.preferences.FormattedProperties;
import com.ellelia.xtest.common.preferences.IConfigurationPreferences;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.IBrowser;
import com.ellelia.xtest.common.ui.actions.ULicense;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.configs.ConfigNode;
import com.ellelia.xtest.common.ui.configs.ConfigTreeInput;
import com.ellelia.xtest.common.ui.configs.web.ITCWebEditorService;
import com.ellelia.xtest.common.ui.configs.web.TCWebEditorServerChecker;
import com.ellelia.xtest.common.ui.configs.web.TCWebEditorServerCheckerDialog;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationDataProvider;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseService;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class EditInBrowserConfigAction extends AbstractConfigTreeAction{
  
  public EditInBrowserConfigAction( ConfigTreeInput input )
  {
    super( Messages.ConfigTreeActionProvider_EditActionLabel, input );
  }

  @Override
  public boolean isVisible()
  {
    // To be visible, the action needs the service, a single selected config node, a provider for
    // the node's URL that is not a DTP provider, and a storable configuration.
    ITCWebEditorService tcWebEditorService = ServiceUtil.getService( ITCWebEditorService.class );
    if( tcWebEditorService == null ){
      return false;
    }
    
    // The enabled state is set before the other checks, so it is updated even when the action ends
    // up hidden.
    setEnabled( tcWebEditorService.isEngineEnabledAndTCEServerProcessAvailable() );
    ConfigNode node = getSelectedSingleConfigNode();
    if( node == null ) {
      return false;
    }
    ITestConfiguration config = node.getConfig();
    ITestConfigurationDataProvider provider =
      ConfigActionsUtil.getProviderForUrl( config.getConfigurationUrl(), _input.getService() );
    if( provider == null ) {
      return false;
    }
    if( provider instanceof IDtpTestConfigurationDataProvider ){
      return false;
    }
    
    // Read-only providers get the View label; the same editable flag is later passed to the web
    // editor.
    if( !provider.isEditable() ) {
      setLabel( Messages.ConfigTreeActionProvider_ViewActionLabel );
    }
    else {
      setLabel( Messages.ConfigTreeActionProvider_EditActionLabel );
    }
    return ( config instanceof IStorableTestConfiguration );
  }

  @Override
  public void run()
  {
    // isVisible is checked again because the selection or the service may have changed since the
    // menu was shown.
    if( !isVisible() ) {
      return;
    }
    // The license must activate first; on success, auto-release is postponed before the editor
    // opens.
    if( ULicense.tryActivateLicenseAndNotify( "Main" ) ) { //$NON-NLS-1$
      ULicense.updateAutoRelease( ILicenseService.LicenseUsageEvent.POSTPONE_LONG );
      doRun();
    } else {
      Logger.getLogger().info( "Unable to open config edit in browser. Missing license.." ); //$NON-NLS-1$
    }
  }

  private void doRun()
  {
    ConfigNode node = getSelectedSingleConfigNode();
    if( node == null ) {
      return;
    }
    final ITestConfiguration tc = node.getConfig();

    ITCWebEditorService tcWebEditorService = ServiceUtil.getService( ITCWebEditorService.class );
    if( tcWebEditorService == null ) {
      Logger.getLogger().error( "Got null ITCWebEditorService.." ); //$NON-NLS-1$
      return;
    }

    // If the server is down, the checker dialog runs and its onComplete opens the editor.
    // Otherwise the configuration is selected in the tree and opened directly.
    boolean isServerAlive = tcWebEditorService.isServerAlive();

    if( !isServerAlive ){
      TCWebEditorServerCheckerDialog dialog =
        new TCWebEditorServerCheckerDialog(
          Messages.ConfigTreeActionProvider_TestConfigurationEditor,
          Messages.ConfigTreeActionProvider_TestConfigurationEditor
        );

      dialog.open(
        new TCWebEditorServerChecker( dialog ){
          @Override
          protected void onComplete()
          {
            // The cast relies on isVisible having returned true, which requires an
            // IStorableTestConfiguration.
            editTCInBrowser( (IStorableTestConfiguration)tc );
          }
        }
      );
    }
    else{
      selectConfig( tc );
      editTCInBrowser( (IStorableTestConfiguration)tc );
    }
  }

  protected void editTCInBrowser( IStorableTestConfiguration tc )
  {
    IBrowser browser = UUIApplication.get().getBrowser( true );
    if( browser == null ) {
      Logger.getLogger().warn( "No browser in " + UUIApplication.get() + ", cannot edit test configuration in browser." ); //$NON-NLS-1$ //$NON-NLS-2$
      return;
    }

    // The service is fetched again because this method also runs from the checker dialog's
    // callback, after a wait.
    ITCWebEditorService tcWebEditorService = ServiceUtil.getService( ITCWebEditorService.class );
    if( tcWebEditorService == null ) {
      ConfigActionsUtil.notifyFromAction(
        this, Messages.EditInBrowserConfigAction_CannotObtainUrl_ServiceUnavailable
        );
      Logger.getLogger().warn( "Service for TC Web Editor is no available." ); //$NON-NLS-1$
      return;
    }

    // Each failed step notifies the user through notifyFromAction or logs, and then stops.
    String tcPropertiesFilePath = getPathToTcPropertiesFiles( tc );
    if( tcPropertiesFilePath == null ) {
      ConfigActionsUtil.notifyFromAction(
        this, Messages.EditInBrowserConfigAction_CannotObtainUrl_PropertiesFilePathUnavailable
        );
      return;
    }

    ITestConfigurationDataProvider provider =
      ConfigActionsUtil.getProviderForUrl( tc.getConfigurationUrl(), _input.getService() );
    if( provider == null ) {
      Logger.getLogger().error(
        "Some strange error occurred. The tc provider is null -- just checked in isVisible() and it existed!"  //$NON-NLS-1$
        );
      return;
    }
    
    // getLocalMapDir may return null, and that null is passed on unchanged.
    URL tcWebUrl = tcWebEditorService.getTestConfigurationWebURL( 
        tcPropertiesFilePath, getLocalMapDir(), null, null, provider.isEditable() );
    if( tcWebUrl == null ) {
      ConfigActionsUtil.notifyFromAction( this, Messages.EditInBrowserConfigAction_CannotObtainUrl );
      return;
    }

    Logger.getLogger().debug( "Editing test configuration at " + tcWebUrl ); //$NON-NLS-1$
    browser.showPage( tcWebUrl );

  }

  /**
   * Returns the path part of a file URL for the user custom rules location. It gives null when the
   * preferences are missing, the location is empty, or the URL cannot be built. File.toURL adds a
   * trailing '/' for an existing directory, so "/opt/rules" becomes "/opt/rules/".
   */
  static String getLocalMapDir()
  {
    IConfigurationPreferences preferences = PreferencesServiceUtil.getPreferences( IConfigurationPreferences.class,
        UIServiceContext.get() );
    if( preferences == null ) {
      return null;
    }
    String userCustomRulesLocation = preferences.getUserCustomRulesLocation();
    if( UString.isNonEmpty( userCustomRulesLocation ) ) {
      try {
        return new File( userCustomRulesLocation ).toURL().getFile();
      } catch( MalformedURLException e ) {
        Logger.getLogger().error( e );
        return null;
      }
    }
    return null;
  }


  /**
   * 
   * @return tc properties file path or null if the source properties or their URL are unavailable
   */
  private String getPathToTcPropertiesFiles( IStorableTestConfiguration tc )
  {
    // getFile returns the URL's path, so "file:/ws/cfg/a.properties" gives "/ws/cfg/a.properties".
    FormattedProperties sourceProperties = tc.getSourceProperties();
    if( sourceProperties != null && sourceProperties.getURL() != null ) {
      return sourceProperties.getURL().getFile();
    }
    return null;
  }
}
