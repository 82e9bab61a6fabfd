package com.ellelia.xtest.common.ui.license.actions;

import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.async.AsyncResult;
import com.ellelia.xtest.common.async.IAsyncCallback;
import com.ellelia.xtest.common.telemetry.UTelemetry;
import com.ellelia.xtest.common.ui.actions.ParasoftAction;
import com.ellelia.xtest.common.ui.actions.ULicense;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.dialogs.IXDialogsFactory;
import com.ellelia.xtest.common.ui.dialogs.IXMessageDialog;
import com.ellelia.xtest.common.ui.license.ActivateCallBack;
import com.ellelia.xtest.lic.client.LicenseModule;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseListener;
import com.ellelia.xtest.services.api.license.ILicenseService;

import java.util.List;

/**
 * Activate/Deactivate licenses action.
 * <p>
 * Action changes its state and label based on license states. It activates the not configured
 * licenses or releases the configured ones.
 */
public class ActivateLicenseAction extends ParasoftAction {

  private boolean _isActive = false;

  public ActivateLicenseAction() {
    // updates the action state whenever a license state changes
    ILicenseService licenseService = ServiceUtil.getService( ILicenseService.class, UIServiceContext.get() );
    // The listener is never removed, so it lives as long as the license service keeps it.
    licenseService.addListener( new LicenseListener() );
    init();
  }

  private void init() {
    setLabel( getActionLabel( _isActive ) );
    // Disabled until the modules are retrieved and updateState computes the real state.
    setEnabled( false );
    IAsyncCallback<LicenseModule[]> callback = new IAsyncCallback<LicenseModule[]>() {

      @Override
      public void onCompletion( AsyncResult<LicenseModule[]> result ) {
        updateState();
      }
    };
    final AsyncParams<LicenseModule[]> asyncParams = new AsyncParams<LicenseModule[]>( callback );
    // the state is updated once the modules are retrieved
    ULicense.getAllModules( asyncParams );
  }

  protected boolean isActive() {
    return _isActive;
  }

  @Override
  public void run() {
    if( _isActive ) {
      UTelemetry.reportEvent( "xtest.license.deactivate.pressed", UIServiceContext.get() ); //$NON-NLS-1$
      releaseLicenses();
    }
    else {
      UTelemetry.reportEvent( "xtest.license.activate.pressed", UIServiceContext.get() ); //$NON-NLS-1$
      activateLicenses();
    }
  }

  private void releaseLicenses() {
    final LicenseModule[] allModules = ULicense.getAllModules();
    List<LicenseModule> configuredModules = ULicense.filterModules( allModules, ULicense.CONFIGURED_MODULES );
    // Release is refused for every module if any one of them has an activity running.
    if( !canBeReleased( configuredModules ) ) {
      displayUnableToDeactivateDialog();
      return;
    }
    setEnabled( false );
    setLabel( Messages.DEACTIVATING_LICENSE );
    for( LicenseModule module : configuredModules ) {
      // One RestoreActionCallback per module, so the action may be re-enabled several times while
      // releasing.
      module.releaseLicense( new AsyncParams<Boolean>( new RestoreActionCallback() ) );
    }
  }

  /**
   * Verify that none of the given licenses has an activity running at the moment.
   * 
   * @param configuredModules the configured license modules
   * @return true if all given licenses can be released now.
   */
  private boolean canBeReleased( List<LicenseModule> configuredModules ) {
    for( LicenseModule module : configuredModules ) {
      if( module.isActivityRunning() ) {
        return false;
      }
    }
    return true;
  }

  private void activateLicenses() {
    LicenseModule[] allModules = ULicense.getAllModules();
    List<LicenseModule> modulesToActivate = ULicense.filterModules( allModules, ULicense.NOT_CONFIGURED_MODULES );
    // With nothing to activate the action stays as it is and no activation is started.
    if( modulesToActivate.isEmpty() ) {
      return;
    }
    setEnabled( false );
    setLabel( Messages.ACTIVATING_LICENSE );
    final AsyncParams<Boolean> asyncParams = new AsyncParams<Boolean>( new ActivateCallBack() );
    // restores the state of the action after the activation completes
    asyncParams.addAsyncCallback( new RestoreActionCallback() );
    ULicense.activateLicenses( modulesToActivate, true, asyncParams );
  }

  public synchronized void updateState() {
    boolean active = false;
    boolean enabled = false;
    // check configured and ready modules
    for( LicenseModule module : ULicense.getAllModules() ) {
      boolean bLicenseConfigured = module.isLicenseConfigured();
      // Any configured module makes the action a deactivate action; it is enabled if at least one
      // configured module is ready.
      if( bLicenseConfigured ) {
        active = true;
        enabled |= module.isModuleReady();
      }
      else {
        // An unconfigured module allows activation when it is ready or disabled.
        enabled |= module.isModuleReady() || !module.isModuleEnabled();
      }
    }
    _isActive = active;
    String label = getActionLabel( _isActive );
    setLabel( label );
    setEnabled( enabled );
  }

  private static String getActionLabel( final boolean isActive ) {
    return isActive ? Messages.DEACTIVATE_LICENSE : com.ellelia.xtest.common.ui.license.Messages.ACTIVATE_LICENSE;
  }

  private void displayUnableToDeactivateDialog() {
    final IXDialogsFactory dialogsFactory = UUIApplication.get().getXDialogsFactory();
    IXMessageDialog messageDialog = dialogsFactory.createMessageDialog();
    messageDialog.setTitle( Messages.DEACTIVATE_LICENSE );
    messageDialog.setMessage( Messages.CANNOT_DEACTIVATE_MSG );
    messageDialog.open();
  }

  /**
   * Updates the action state when a license state changes.
   */
  private class LicenseListener implements ILicenseListener {

    @Override
    public void licenseStateChanged( String sAnalyzerId ) {
      updateState();
    }
  }

  private final class RestoreActionCallback implements IAsyncCallback<Boolean> {

    public void onCompletion( AsyncResult<Boolean> result ) {
      // A license change has usually re-enabled the action already; only a still disabled action
      // is forced back.
      if( isEnabled() ) {
        // all is OK - actions was implicitly enabled.
        return;
      }
      Logger.getLogger().warn( "Forced reenablement of action state!", result.getThrowable() ); //$NON-NLS-1$
      // recompute the state so that the action gets enabled again
      updateState();
    }
  }

}
