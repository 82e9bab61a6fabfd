/*
 * Edits the single selected configuration, either as text in EditConfigDialog or, when it comes
 * from a DTP data provider, by opening the provider's edit page in the application's browser.
 * isVisible picks the label to match the provider kind and offers text editing only for storable
 * configurations whose provider is editable. run repeats these checks against the service and
 * dispatches to editDtpConfig or editConfig. The DTP path first needs a license activation. The
 * text path saves through the dialog, carries the active flag over to the edited configuration,
 * and reloads and reselects it in the tree.
 */
package com.ellelia.xtest.common.ui.configs.actions;

import com.ellelia.xtest.common.configs.IDtpTestConfigurationDataProvider;
import com.ellelia.xtest.common.configs.IStorableTestConfiguration;
import com.ellelia.xtest.common.configs.ITestConfigurationsService2;
import com.ellelia.xtest.common.ui.IBrowser;
import com.ellelia.xtest.common.ui.actions.ULicense;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.configs.ConfigNode;
import com.ellelia.xtest.common.ui.configs.ConfigTreeInput;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationDataProvider;
import com.ellelia.xtest.services.api.license.ILicenseService;

import java.net.URL;

public class EditConfigAction extends AbstractConfigTreeAction {

  public EditConfigAction( ConfigTreeInput input ) {
    super( Messages.ConfigTreeActionProvider_EditAsTextActionLabel, input );
  }

  @Override
  public boolean isVisible() {
    ConfigNode node = getSelectedSingleConfigNode();
    if( node == null ) {
      return false;
    }
    ITestConfiguration config = node.getConfig();
    ITestConfigurationDataProvider provider = ConfigActionsUtil.getProviderForUrl( config.getConfigurationUrl(), _input.getService() );
    if( provider == null ) {
      return false;
    } else if( provider instanceof IDtpTestConfigurationDataProvider ) {
      // isVisible also sets the label, since the same action shows different text for DTP and for
      // other providers; a DTP configuration is offered whatever its editable flag.
      setLabel( Messages.ConfigTreeActionProvider_EditActionLabel_OpenInDtp );
      return true;
    }
    // The default label is restored here because an earlier call for a DTP selection may have
    // replaced it.
    setLabel( Messages.ConfigTreeActionProvider_EditAsTextActionLabel );
    if( config instanceof IStorableTestConfiguration && provider.isEditable() ) {
      return true;
    }
    return false;
  }

  @Override
  public void run() {
    ITestConfigurationsService2 service = _input.getService();
    if( service == null ) {
      return;
    }
    ConfigNode node = getSelectedSingleConfigNode();
    if( node == null ) {
      return;
    }
    ITestConfiguration config = node.getConfig();
    ITestConfigurationDataProvider provider = ConfigActionsUtil.getProviderForUrl( config.getConfigurationUrl(), service );
    // instanceof is false for a null provider, so a configuration that no provider accepts falls
    // to the second branch, where the null check stops it and nothing happens.
    if( provider instanceof IDtpTestConfigurationDataProvider ) {
      editDtpConfig( config, (IDtpTestConfigurationDataProvider)provider );
    } else if(
      config instanceof IStorableTestConfiguration && provider != null && provider.isEditable() ) {
      editConfig( (IStorableTestConfiguration)config, service );
    }
  }

  private void editDtpConfig( final ITestConfiguration config,
                              final IDtpTestConfigurationDataProvider provider )
  {
    // Auto-release is postponed and the browser opened only when license activation succeeds;
    // otherwise the refusal is only logged.
    if( ULicense.tryActivateLicenseAndNotify( "Main" ) ) { //$NON-NLS-1$
      ULicense.updateAutoRelease( ILicenseService.LicenseUsageEvent.POSTPONE_LONG );
      openBrowserToEditDtpConfig( config, provider );
    } else {
      Logger.getLogger().info( "Unable to open config in DTP edition. Missing license.." ); //$NON-NLS-1$
    }
  }

  protected void openBrowserToEditDtpConfig( ITestConfiguration config,
                                             IDtpTestConfigurationDataProvider provider ) {
    IBrowser browser = UUIApplication.get().getBrowser( true );
    if( browser == null ) {
      Logger.getLogger().warn( "No browser in " //$NON-NLS-1$
        + UUIApplication.get()
        + ", cannot edit DTP test configuration." ); //$NON-NLS-1$
      return;
    }
    URL edtiConfigUrl = provider.getConfigurationEditUrl( config.getConfigurationUrl() );
    // A missing edit URL is reported to the user in a dialog, whereas a missing browser above is
    // only logged.
    if( edtiConfigUrl == null ) {
      Logger.getLogger().warn( "Failed to get congifuration URL, cannot edit DTP test configuration." ); //$NON-NLS-1$
      ConfigActionsUtil.notifyFromAction( this, Messages.EditConfigAction_CannotObtainConfigUrl );
      return;
    }
    Logger.getLogger().debug( "Editing DTP test configuration at " + edtiConfigUrl ); //$NON-NLS-1$
    browser.showPage( edtiConfigUrl );
  }

  protected void editConfig( IStorableTestConfiguration config, ITestConfigurationsService2 service ) {
    EditConfigDialog dialog = new EditConfigDialog( _input.getPreferences(), config, service );
    // Nothing happens when the dialog is not confirmed; a null edited configuration after
    // confirmation leads to the cannot-save notification.
    if( dialog.open() ) {
      ITestConfiguration edited = dialog.getEditedConfig();
      if( edited == null ) {
        ConfigActionsUtil.notifyFromAction( this, Messages.EditConfigAction_CannotSaveEditedConfig );
      } else {
        // The active check uses the original configuration object, and the edited one takes over
        // as active before the tree is reloaded.
        boolean isActive = _input.isActiveConfig( config );
        if( isActive ) {
          _input.selectNewActiveConfig( edited );
        }
        // The protocol comes from the edited configuration's URL. Selection is requested both
        // after the reload finishes and right away; the immediate call returns without effect if
        // no node for the edited configuration is found yet.
        refreshProtocol( edited, null, getSelectOnLoadAction( edited ) );
        selectConfig( edited );
      }
    }
  }
}
