package com.ellelia.xtest.lic.client;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.async.AsyncBoolResult;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.async.AsyncResult;
import com.ellelia.xtest.common.async.IAsyncCallback;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.lic.client.internal.InternalLicenseManager;
import com.ellelia.xtest.lic.client.internal.LicenseProfiler;
import com.ellelia.xtest.lic.client.internal.WaitForTokens;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.PreferenceException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.license.ILicenseInfo;
import com.ellelia.xtest.services.api.license.LicenseDefinition;
import com.ellelia.xtest.services.api.license.LicenseFeature;
import com.ellelia.xtest.services.api.license.rest.ClientNotAvailableException;
import com.ellelia.xtest.services.api.license.rest.ILicenseServerRestClient;

import java.io.PrintStream;

/**
 * <p>
 * Gives access to the license manager of a single license definition.
 * </p>
 * 
 * @see LicenseDefinition
 */
public class LicenseModule {

  /** Unique identifier of the license module */
  public static final String MODULE_NAME = LicenseModule.class.getName();

  private final InternalLicenseManager _licenseManager;
  private final WaitForTokens _waitForTokens;
  /**
   * Every delegate below acts on this one definition; one module exists per license definition.
   */
  private final LicenseDefinition _definition;
  private final LicenseDefinitionStorage _storage;
  /**
   * When false, the module is always reported enabled and setModuleEnabled is ignored.
   */
  private final boolean _bCanDisableModule;

  public LicenseModule( LicenseDefinitionStorage storage, boolean bCanDisableModule ) {

    _storage = storage;
    _definition = storage.getDefinition();
    _bCanDisableModule = bCanDisableModule;
    _licenseManager = new InternalLicenseManager( _storage );
    _waitForTokens = new WaitForTokens( _licenseManager );
  }

  // ------------------------------------------------------------------------
  // Public API
  // ------------------------------------------------------------------------

  public LicenseDefinition getDefinition() {
    return _definition;
  }

  public LicenseDefinitionStorage getDefinitionStorage() {
    return _storage;
  }

  public void printLicenseInfo( PrintStream out ) {
    _licenseManager.printInfo( out );
  }

  public boolean isModuleReady() {
    return _licenseManager.isModuleReady();
  }

  public boolean isActivationControlledByNetwork() {
    return _licenseManager.isActivationControlledByNetwork();
  }

  public boolean isLicenseConfigured() {
    return _licenseManager.isLicenseConfigured();
  }

  public LicenseStatusResult getLicenseStatus( AsyncParams<LicenseStatus> callParams ) {
    return _licenseManager.getLicenseStatus( callParams );
  }

  /**
   * 
   * @return true if the module cannot be disabled or if its stored enabled state is set
   */
  public boolean isModuleEnabled() {
    if( !_bCanDisableModule ) {
      return true;
    }

    IParasoftPreferenceStore dataStore = _storage.getDataStore();
    // A missing "license.enabled" value reads as false, so a module that can be disabled starts
    // disabled until it is enabled explicitly.
    return dataStore.getBoolean( _storage.getToolKey( "license.enabled" ) );
  }

  /**
   * Stores the enabled state of the module. Does nothing if the module cannot be disabled.
   * 
   * @param bEnabled
   */
  public void setModuleEnabled( boolean bEnabled ) {
    if( !_bCanDisableModule ) {
      return;
    }

    IParasoftPreferenceStore dataStore = _storage.getDataStore();
    dataStore.setValue( _storage.getToolKey( "license.enabled" ), bEnabled );
    try {
      dataStore.store();
      // The debug message is logged only after the store was saved successfully.
      Logger.getLogger().debug( "Module " + _definition.getLicenseControllerInfo() + ", enabled state set: "
          + bEnabled );
    }
    catch( PreferenceException e ) {
      Logger.getLogger().error( e );
    }
  }

  /**
   * Marks the module as being disposed.
   */
  public void setModuleDisposing() {
    _licenseManager.setModuleDisposing();
  }

  /**
   * Activate specified license. Returns false if the module is not enabled.
   */
  public AsyncBoolResult activateLicenseNoEnable( ActivationParams params, AsyncParams<Boolean> asyncParams ) {
    if( !isModuleEnabled() ) {
      return AsyncBoolResult.getFalse( asyncParams );
    }

    return _licenseManager.activateLicense( params, asyncParams );
  }

  public AsyncBoolResult activateLicenseNoEnable( AsyncParams<Boolean> asyncParams ) {
    return activateLicenseNoEnable( null, asyncParams );
  }

  /**
   * Activate specified license.
   * @deprecated use {@link #activateLicenseNoEnable(ActivationParams, AsyncParams)} and call {@link #setModuleEnabled(boolean)}
   */
  @Deprecated
  public AsyncBoolResult activateLicense( ActivationParams params, AsyncParams<Boolean> asyncParams ) {
    // Unlike activateLicenseNoEnable, this variant enables and persists the module before
    // activating instead of refusing.
    if( !isModuleEnabled() ) {
      setModuleEnabled( true );
    }

    return _licenseManager.activateLicense( params, asyncParams );
  }

  /**
   * @deprecated use {@link #activateLicenseNoEnable(AsyncParams)} and call {@link #setModuleEnabled(boolean)}
   */
  @Deprecated
  public AsyncBoolResult activateLicense( AsyncParams<Boolean> callParams ) {
    return activateLicense( null, callParams );
  }

  /**
   * Release all currently held tokens - stop license checking and release tokens.
   */
  public void releaseLicense( AsyncParams callParams ) {
    stopLicenseCheck( callParams, true );
  }

  /**
   * Stops in progress license check.
   * 
   * @param callParams
   * @param bReleaseLicense true if held tokens should be released
   */
  public void stopLicenseCheck( AsyncParams callParams, boolean bReleaseLicense ) {
    _licenseManager.stopLicenseCheck( callParams, bReleaseLicense );
  }

  public boolean isLicenseCheckStarted() {
    return _licenseManager.isLicenseCheckStarted();
  }

  public void postponeAutoRelease( AsyncParams asyncParams, long lTimeout ) {
    _licenseManager.configureNextAutoReleaseTime( asyncParams, lTimeout );
  }

  /**
   * Checks if status of the specified license feature is OK.
   * 
   * @param feature feature to check
   * @param callParams parameters for the API call
   * @return AsyncBoolResult
   */
  public AsyncBoolResult isFeatureStatusOK( final LicenseFeature feature, AsyncParams callParams ) {
    // Defaults to a synchronous status query. When the caller does not wait, it is replaced by a
    // callback that turns the LicenseStatus into a Boolean.
    AsyncParams params = AsyncParams.SYNCH;

    final AsyncBoolResult boolResult = new AsyncBoolResult();
    if( !callParams.isWaitToFinish() ) {
      IAsyncCallback callback = new IAsyncCallback() {
        @Override
        public void onCompletion( AsyncResult asyncResult ) {
          IAsyncCallback[] aCallbacks = callParams.getCallbacks();
          // Without caller callbacks there is nothing to notify, so the asynchronous result is
          // left uncompleted.
          if( aCallbacks == null || aCallbacks.length == 0 ) {
            return;
          }
          LicenseStatus status = (LicenseStatus)asyncResult.getResponse();
          boolean bOK = isStatusOK( status );
          boolResult.setCompleted( asyncResult.isCompletedSynchronously(), Boolean.valueOf( bOK ), aCallbacks );
        }
      };
      params = new AsyncParams( callback );
    }

    LicenseStatusResult result = getFeatureStatus( feature, params );

    // A synchronous completion is reported here, because the callback path above only runs in
    // asynchronous mode. Both paths complete the same boolResult.
    if( result.isCompletedSynchronously() ) {
      boolResult.setCompleted( true, Boolean.valueOf( isStatusOK( result.getStatus() ) ), callParams.getCallbacks() );
    }

    return boolResult;
  }

  private static boolean isStatusOK( LicenseStatus status ) {
    // A missing status counts as not OK.
    if( status == null ) {
      return false;
    }
    return status.isOK();
  }

  /**
   * Returns the current status for the specified feature.
   */
  public LicenseStatusResult getFeatureStatus( LicenseFeature feature, AsyncParams callParams ) {
    LicenseStatusResult result = _licenseManager.getFeatureStatus( feature, callParams );

    // if using the command line and license was checked synchronously, wait for seats if necessary
    if( UApplication.isCommandLineMode() && callParams.isWaitToFinish() && result.isCompletedSynchronously()
        && !result.getStatus().isOK() && WaitForTokens.allowsWaiting( result.getStatus() ) ) {
      if( _waitForTokens.isWaitingEnabled() ) {
        _waitForTokens.doWait();
        // necessary to rebuild the status
        result = _licenseManager.getFeatureStatus( feature, AsyncParams.defaultSynch() );
      }
    }

    return result;
  }

  public boolean isBorrowed() {
    return _licenseManager.isBorrowed();
  }

  public long getBorrowDuration() {
    return _licenseManager.getBorrowDuration();
  }

  /**
   * Returns information about the currently used license.
   */
  public ILicenseInfo getLicenseInfo() {
    return _licenseManager.getCurrentLicenseInfo();
  }

  public int getServerVersion() {
    // Fails if the manager has no server descriptor.
    return _licenseManager.getServerDescriptor().getServerVersion();
  }

  /**
   * Registers start of the activity.
   */
  public void startActivity() {
    _licenseManager.startActivity();
  }

  /**
   * Registers end of the activity.
   */
  public void finishActivity() {
    _licenseManager.finishActivity();
  }

  /**
   * 
   * @return boolean
   */
  public boolean isActivityRunning() {
    return _licenseManager.isTesting();
  }

  /**
   * Creates new API client.
   * 
   * @throws ClientNotAvailableException
   */
  public <API extends ILicenseServerRestClient> API createAPIClient( Class<API> clazz )
    throws ClientNotAvailableException {
    return _licenseManager.createLicenseServerRestClient( clazz );
  }

  // ------------------------------------------------------------------------
  // Internal methods
  // ------------------------------------------------------------------------

  public void initializeModule() {
    PerformanceMeter meter = LicenseProfiler.getMeter( LicenseModule.class, "LicenseModule.initializeModule" );
    meter.start();
    try {
      // The ready flag is set from the enabled state before initialization, so a disabled module
      // initializes as not ready.
      _licenseManager.setModuleReady( isModuleEnabled() );
      _licenseManager.doInitialize();
    }
    finally {
      meter.stop();
    }
  }

  public void finalizeModule() {
    _licenseManager.doFinalize();
  }

  public void addListener( ILicenseModuleListener listener ) {
    _licenseManager.addListener( listener );
  }

  public void removeListener( ILicenseModuleListener listener ) {
    _licenseManager.removeListener( listener );
  }

  public String getToolIdentifier() {
    return _definition.getControllerId();
  }

  public int getMachineId() {
    return _licenseManager.getMachineId();
  }

  /**
   * Returns the system machine-id text; it is independent of any module instance.
   */
  public static String getMachineId( IParasoftServiceContext context ) {
    return SystemInfoUtil.getMachineIdInfo( context ).toString();
  }

}
